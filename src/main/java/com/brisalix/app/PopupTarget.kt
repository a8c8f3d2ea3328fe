package com.brisalix.app

/**
 * Destino de un popup: Custom Tab para http(s), app externa para el resto.
 */
enum class PopupTarget { CUSTOM_TAB, EXTERNAL }
