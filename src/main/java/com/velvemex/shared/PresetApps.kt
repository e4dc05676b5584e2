package com.velvemex.shared

/** Apps que a família costuma bloquear, prontos para marcar. */
object PresetApps {
    data class App(val nome: String, val pacote: String)

    val list = listOf(
        App("YouTube", "com.google.android.youtube"),
        App("TikTok", "com.zhiliaoapp.musically"),
        App("Instagram", "com.instagram.android"),
        App("WhatsApp", "com.whatsapp"),
        App("Roblox", "com.roblox.client"),
        App("Free Fire", "com.dts.freefireth")
    )
}
