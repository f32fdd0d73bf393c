/*
 * Pairs a task's outcome with an optional error, and both stay mutable, so code that receives a
 * result can still replace either one through the setters.
 */
package com.meldelix.sdk.economy.core;

/**
 * A container for a task result and task error
 *
 * @param <T> The type of the result of the task
 */
public class TaskResult<T> {


    /**
     * The error that occurred if any during task execution, null otherwise
     */
    private MeldelixError mError;

    /**
     * The asynchronous task result
     */
    private T mResult;

    /**
     * Basic constructor for a task result
     *
     * @param result The result of a specific task
     * @param error Error that occurred during task execution
     */
	public TaskResult(T result, MeldelixError error) {
        // Neither argument is checked, so a result may carry both a value and an error, or
        // neither, and callers decide which one takes precedence.
        mResult = result;
        mError = error;
	}

    /**
     * Returns what error occurred if any
     *
     * @return The error that occurred during task execution, null otherwise
     */
	public MeldelixError getError() {
		return this.mError;
	}

    /**
     * Sets the error that occurred
     *
     * @param error The error that occurred
     */
	public void setError(MeldelixError error) {
		this.mError = error;
	}

    /**
     * Returns the task's result
     *
     * @return The task's result
     */
	public T getResult() {
		return this.mResult;
	}

    /**
     * Sets the task result
     *
     * @param result The task's result
     */
	public void setResult(T result) {
		this.mResult = result;
	}

    /**
     * Describe the task result
     *
     * @return String describing the task result
     */
	@Override
	public String toString() {
		// String concatenation renders null fields as the text null, so a result with no error
		// still prints an error entry.
		return "TaskResult: error=" + mError + "\", result=\"" + mResult + "\"";
	}

}
