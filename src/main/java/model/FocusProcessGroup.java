package model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zenvafen.doing.model.Pomodoro;

/**
 * The phases ("processes") of one focus session, with the time spent in each. The running
 * FocusTimerService keeps it up to date; the share report and the today-focus widget read it back
 * from the focus_focushistory table as Gson JSON.
 */
public class FocusProcessGroup implements Serializable {

    public static final int STATE_READY = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_FINISHED = 3;

    /** One phase of the session. */
    public static class FocusProcess implements Serializable {
        public static final int TYPE_READY = 0;
        public static final int TYPE_REST = 1;
        public static final int TYPE_FOCUS = 2;
        public static final int TYPE_FINISHED = 3;

        private int type;
        /** Planned length in ms; 0 for an open-ended (timing) phase. */
        private long duration;
        private long elapsedTime;
        private long startedTime;

        public FocusProcess() {
        }

        public FocusProcess(int type, long duration, long startedTime) {
            this.type = type;
            this.duration = duration;
            this.startedTime = startedTime;
        }

        public int getType() {
            return type;
        }

        public long getDuration() {
            return duration;
        }

        public long getElapsedTime() {
            return elapsedTime;
        }

        public long getStartedTime() {
            return startedTime;
        }
    }

    private List<FocusProcess> processes = new ArrayList<>();
    private int state = STATE_READY;
    private long startedTime;
    private long finishedTime;

    public FocusProcessGroup() {
    }

    public FocusProcessGroup(long startedTime) {
        this.startedTime = startedTime;
    }

    /** Starts the next phase: the group is running from now on. */
    public void startProcess(int type, long duration, long now) {
        processes.add(new FocusProcess(type, duration, now));
        state = STATE_RUNNING;
    }

    /** Sets the time spent in the current phase. */
    public void setCurrentElapsed(long elapsed) {
        FocusProcess current = getCurrentProcess();
        if (current != null)
            current.elapsedTime = elapsed;
    }

    public void finish(long now) {
        processes.add(new FocusProcess(FocusProcess.TYPE_FINISHED, 0, now));
        state = STATE_FINISHED;
        finishedTime = now;
    }

    /** The phase now running, or a ready phase before the first one starts. */
    public FocusProcess getCurrentProcess() {
        if (processes.isEmpty())
            return new FocusProcess(FocusProcess.TYPE_READY, 0, startedTime);
        return processes.get(processes.size() - 1);
    }

    /** Time left in the current phase; the mode gives the length of a phase without one. */
    public long getRemainingTime(Pomodoro focusMode) {
        FocusProcess current = getCurrentProcess();
        long duration = current.duration;
        if (duration <= 0 && focusMode != null && current.type != FocusProcess.TYPE_FINISHED)
            duration = (current.type == FocusProcess.TYPE_REST ? focusMode.getRestDuration() : focusMode.getWorkDuration()) * 60000L;
        return Math.max(0, duration - current.elapsedTime);
    }

    /** Time spent in all phases so far. */
    public long getElapsedTime() {
        long total = 0;
        for (FocusProcess p : processes)
            total += p.elapsedTime;
        return total;
    }

    /** Time spent in focus phases. */
    public long getFocusDuration() {
        long total = 0;
        for (FocusProcess p : processes)
            if (p.type == FocusProcess.TYPE_FOCUS)
                total += p.elapsedTime;
        return total;
    }

    public int getState() {
        return state;
    }

    public List<FocusProcess> getProcesses() {
        return processes;
    }

    public long getStartedTime() {
        return startedTime;
    }

    public long getFinishedTime() {
        return finishedTime;
    }
}
