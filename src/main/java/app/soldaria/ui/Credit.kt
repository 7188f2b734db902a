package app.soldaria.ui

/** Eine Quellenangabe des Kartenstils; [url] ist leer, wenn sie nicht verlinkt ist. */
data class Credit(val text: String, val url: String)
