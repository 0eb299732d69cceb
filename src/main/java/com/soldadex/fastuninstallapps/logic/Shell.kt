package com.soldadex.fastuninstallapps.logic

import java.io.IOException

/**
 * Runs shell commands. su runs each command in a su process, the root shell of a rooted phone.
 */
class Shell {
    val su = Command("su", "-c")

    /**
     * True only when su runs commands as uid 0; a missing or refusing su gives false.
     */
    fun canSU(): Boolean {
        val result = su.runWaitFor("id")
        return result.success() && result.stdout?.contains("uid=0") == true
    }

    class Command(private vararg val prefix: String) {
        private fun start(command: String): Process =
                ProcessBuilder(*prefix, command).redirectErrorStream(true).start()

        /**
         * Runs the command and waits for it; a command that can't start gives exit code -1.
         */
        fun runWaitFor(command: String): CommandResult {
            return try {
                val process = start(command)
                val stdout = process.inputStream.bufferedReader().readText()
                CommandResult(process.waitFor(), stdout)
            } catch (e: IOException) {
                CommandResult(-1, null)
            }
        }

        /**
         * Starts the command and doesn't wait for it.
         */
        fun run(command: String): Process? {
            return try {
                start(command)
            } catch (e: IOException) {
                null
            }
        }
    }

    class CommandResult(val exitValue: Int, val stdout: String?) {
        fun success() = exitValue == 0
    }
}
