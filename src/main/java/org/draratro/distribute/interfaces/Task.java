package org.draratro.distribute.interfaces;

/**
 * Task holds the representation of the task currently being run or past tasks.
 */
public abstract class Task 
{
    // the task full Class name
    private String taskClassName;

    // the task unique reference
    private String taskId;

    // the task password to access the class files and input files
    private String taskPassword;

    // the meta data used to locate the task input files
    private String taskInputMeta;

    // the meta data used for the output files
    private String taskOutputMeta;

    // has the status of complete been reached, when true the task has been
    // completed
    private boolean isComplete = false;

    // the start time of the task
    private long startTime;

    // the absolute time when this task should be purged from the system
    private long expireTime;

    /**
     * @return the unique task class name
     */
    public String getTaskClassName()
    {
        return taskClassName;
    }

    /**
     * @param taskClassName
     *            the unique task class name
     */
    public void setTaskClassName(String taskClassName)
    {
        this.taskClassName = taskClassName;
    }

    /**
     * @return the task id
     */
    public String getTaskId()
    {
        return taskId;
    }

    /**
     * @param taskId
     *            the unique task id
     */
    public void setTaskId(String taskId)
    {
        this.taskId = taskId;
    }

    /**
     * @return The master key to access the class and resources
     */
    public String getTaskPassword()
    {
        return taskPassword;
    }

    /**
     * @param taskPassword
     */
    public void setTaskPassword(String taskPassword)
    {
        this.taskPassword = taskPassword;
    }

    /**
     * @return the meta data to retrieve the task input data
     */
    public String getTaskInputMeta()
    {
        return taskInputMeta;
    }

    /**
     * @param taskInputMeta
     *            the meta data to retrieve the task input data
     */
    public void setTaskInputMeta(String taskInputMeta)
    {
        this.taskInputMeta = taskInputMeta;
    }

    /**
     * @return the meta data to store the task output data
     */
    public String getTaskOutputMeta()
    {
        return taskOutputMeta;
    }

    /**
     * @param taskOutputMeta
     *            the meta data to store the task output data
     */
    public void setTaskOutputMeta(String taskOutputMeta)
    {
        this.taskOutputMeta = taskOutputMeta;
    }

    /**
     * @return has the status of complete been reached, when true the task has
     *         been completed
     */
    public boolean isComplete()
    {
        return isComplete;
    }

    /**
     * @param isComplete
     *            has the status of complete been reached, when true the task has
     *         been completed
     */
    public void setComplete(boolean isComplete)
    {
        this.isComplete = isComplete;
    }

    /**
     * @return the absolute time when this task should be purged from the system
     */
    public long getExpireTime()
    {
        return expireTime;
    }

    /**
     * @param expireTime
     *            the absolute time when this task should be purged from the
     *            system
     */
    public void setExpireTime(long expireTime)
    {
        this.expireTime = expireTime;
    }

    /**
     * @return the start time of the task
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * @param startTime
     *            the start time of the task
     */
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }
}
