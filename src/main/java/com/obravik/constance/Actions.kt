package com.obravik.constance

/** What XService does with the music when the headset is plugged in or out. */
enum class MUSIC {
    NONE, PLAY, PAUSE, STOP
}

/** What XService does with Bluetooth when the headset is plugged in or out (API 28 and below). */
enum class BLUETOOTH {
    NONE, ON, OFF
}
