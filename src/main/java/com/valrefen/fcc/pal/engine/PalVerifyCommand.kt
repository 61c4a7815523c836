/*
 * Turns one verify command line into a typed check. The line is tokenized, then split into
 * positional arguments and options. The first argument picks the Config, Version or File variant.
 * Each variant carries its expected values plus the parsed options, which PalVerifyHelper reads
 * through commandOptions to decide whether the check applies to the connected device.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.parser.PalParserCommandUtil

private const val VERIFY_CONFIG_COMMAND = "verifyconfig"

private const val VERIFY_VERSION_COMMAND = "verifyversion"

private const val VERIFY_FILE_COMMAND = "verifyfile"

sealed class PalVerifyCommand {
    abstract val commandOptions: PalCommandOptions

    data class Config(val setting: String, val expected: String, val options: PalCommandOptions = PalCommandOptions.NONE) : PalVerifyCommand() {
        override val commandOptions = options
    }

    data class Version(val expected: String, val options: PalCommandOptions = PalCommandOptions.NONE) : PalVerifyCommand() {
        override val commandOptions = options
    }

    data class File(val filename: String, val checksum: String, val options: PalCommandOptions = PalCommandOptions.NONE) : PalVerifyCommand() {
        override val commandOptions = options
    }

    companion object {
        /**
         * Argument counts include the command word itself, so verifyconfig and verifyfile need
         * three (word, name, expected value) and verifyversion needs two. A wrong count or an
         * unknown command word raises IllegalArgumentException carrying the whole input line.
         */
        fun parseCommand(cmd: String): PalVerifyCommand {
            fun validateSize(arguments: List<String>, size: Int) {
                if (arguments.size != size) {
                    throw IllegalArgumentException("Mal-formatted verify command: $cmd")
                }
            }

            val tokenized = PalParserCommandUtil.tokenize(cmd)
            val (arguments, options) = PalParserCommandUtil.lex(tokenized)
            // Options are parsed once, before the command word is examined, and passed to
            // whichever variant gets built.
            val optionsParsed = PalCommandOptions.fromDict(options)
            when (arguments[0]) {
                VERIFY_CONFIG_COMMAND -> {
                    validateSize(arguments, 3)
                    return Config(arguments[1], arguments[2], optionsParsed)
                }
                VERIFY_VERSION_COMMAND -> {
                    validateSize(arguments, 2)
                    return Version(arguments[1], optionsParsed)
                }
                VERIFY_FILE_COMMAND -> {
                    validateSize(arguments, 3)
                    return File(arguments[1], arguments[2], optionsParsed)
                }
                else -> {
                    throw IllegalArgumentException("Cannot parse unknown verify.dat command: $cmd")
                }
            }
        }
    }
}
