/*
 * Drives a verification run through a fixed sequence of stages: not started, files, config,
 * version, done. Each getNextStateInfo call advances one stage and returns that stage's commands.
 * Callers fill failedChecks, and reset restores both fields so the object can be reused.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.PalVerifyDat
import com.valrefen.network.ama.models.PalValidationError

class PalVerifyState {
    internal var currentState: Progress = Progress.NotStarted
    var failedChecks = mutableListOf<PalValidationError>()

    fun reset() {
        currentState = Progress.NotStarted
        failedChecks.clear()
    }

    fun getNextStateInfo(
        verifyDat: PalVerifyDat
    ): Progress {
        val nextState: Progress = when(currentState) {
            is Progress.NotStarted -> {
                // filterIsInstance keeps only commands of that subtype, in their original order.
                // If there are none, the stage is still entered with an empty list rather than
                // skipped.
                Progress.Files(verifyDat.commands.filterIsInstance<PalVerifyCommand.File>())
            }
            is Progress.Files -> {
                Progress.Config(verifyDat.commands.filterIsInstance<PalVerifyCommand.Config>())
            }
            is Progress.Config -> {
                Progress.Version(verifyDat.commands.filterIsInstance<PalVerifyCommand.Version>())
            }
            is Progress.Version -> {
                Progress.Done
            }
            // Callers must check isDone before asking for the next stage, because advancing past
            // Done throws.
            Progress.Done -> throw Exception("Should not be attempting to get next verify state if progress is done!")
        }
        currentState = nextState

        return nextState
    }

    fun hasErrors(): Boolean = failedChecks.isNotEmpty()

    fun isDone(): Boolean = currentState == Progress.Done

    sealed class Progress {
        object NotStarted: Progress()
        class Files(val files: List<PalVerifyCommand.File>): Progress()
        class Config(val configs: List<PalVerifyCommand.Config>): Progress()
        class Version(val versions: List<PalVerifyCommand.Version>): Progress()
        object Done: Progress()
    }
}
