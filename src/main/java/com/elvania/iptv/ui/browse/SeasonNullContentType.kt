package com.elvania.iptv.ui.browse

/** Content type padrão dos itens de temporada: nenhum. */
val SeasonNullContentType: (Any) -> Any? = { null }
