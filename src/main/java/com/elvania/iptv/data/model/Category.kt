package com.elvania.iptv.data.model

data class Category(val id: String, val name: String)
