package com.galbera.app.notificacao

import org.json.JSONObject

object Quadro {
    /** Lê somente o discriminador, sem interpretar o payload como DTO. */
    fun tipoDoQuadro(texto: String?): String? {
        if (texto.isNullOrBlank()) return null
        return try {
            val raiz = JSONObject(texto)
            // "type" is read before "tipo".
            textoOuNulo(raiz, "type", "tipo")
        } catch (_: Exception) {
            null
        }
    }

    /** Converte texto recebido em objeto JSON de forma contida; nulo se inválido. */
    fun objeto(texto: String?): JSONObject? {
        if (texto.isNullOrBlank()) return null
        return try {
            JSONObject(texto)
        } catch (_: Exception) {
            null
        }
    }

    fun textoOuNulo(raiz: JSONObject, vararg nomes: String): String? {
        for (nome in nomes) {
            if (raiz.has(nome) && !raiz.isNull(nome)) {
                val valor = raiz.optString(nome, "")
                // optString turns non-string values into text; an empty value and the literal
                // "null" count as absent.
                if (valor.isNotEmpty() && valor != "null") return valor
            }
        }
        return null
    }

}
