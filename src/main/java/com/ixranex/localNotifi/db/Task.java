package com.ixranex.localNotifi.db;

/** One stored task: the payload JSON of a scheduled notification and its trigger time. */
public class Task {

    private final long _id;
    private final String _task;
    private final String _time;

    public Task(long id, String task, String time) {
        _id = id;
        _task = task;
        _time = time;
    }

    public long getId() {
        return _id;
    }

    public String getTask() {
        return _task;
    }

    public String getTime() {
        return _time;
    }
}
