package com.valrefen.fcc.pal.parser

import com.valrefen.fcc.pal.engine.PalCommandOptionArgument
import java.util.EnumMap

/**
 * Splits a manifest or verify.dat command line into arguments and options.
 *
 * Words are separated by blanks; a word in double quotes may hold blanks (the quotes are dropped).
 * A word starting with '-' is an option, written "-name=value" or "-name value", e.g.
 * `IFILE app.bin -driver=pax -errormessage="Too old"`.
 */
internal object PalParserCommandUtil {

    data class LexedCommand(
        val arguments: List<String>,
        val options: MutableMap<PalCommandOptionArgument, String>
    )

    fun tokenize(line: String): List<String> {
        val tokens = ArrayList<String>()
        val current = StringBuilder()
        var inQuotes = false
        var hasToken = false
        for (ch in line) {
            when {
                ch == '"' -> {
                    inQuotes = !inQuotes
                    hasToken = true
                }
                ch.isWhitespace() && !inQuotes -> {
                    if (hasToken) tokens.add(current.toString())
                    current.setLength(0)
                    hasToken = false
                }
                else -> {
                    current.append(ch)
                    hasToken = true
                }
            }
        }
        if (inQuotes) throw IllegalArgumentException("Unterminated quote in: $line")
        if (hasToken) tokens.add(current.toString())
        return tokens
    }

    fun lex(tokens: List<String>): LexedCommand {
        val arguments = ArrayList<String>()
        val options = EnumMap<PalCommandOptionArgument, String>(PalCommandOptionArgument::class.java)
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            if (token.length > 1 && token.startsWith("-")) {
                val body = token.trimStart('-')
                val eq = body.indexOf('=')
                if (eq >= 0) {
                    options[PalCommandOptionArgument.fromStr(body.substring(0, eq))] = body.substring(eq + 1)
                } else {
                    if (i + 1 >= tokens.size) throw IllegalArgumentException("Option $token has no value")
                    options[PalCommandOptionArgument.fromStr(body)] = tokens[i + 1]
                    i++
                }
            } else {
                arguments.add(token)
            }
            i++
        }
        return LexedCommand(arguments, options)
    }
}
