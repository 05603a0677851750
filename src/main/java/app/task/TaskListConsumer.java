package app.task;

import com.elvator.tools.tasks.IndependentTask;

import java.util.List;

/** Receives a task list once the automation worker has run it. */
public interface TaskListConsumer {
    void accept(List<IndependentTask> tasks);
}
