package com.obtaren.jobsManager;

/**
 * Marks a reply object that a job hands back.
 */
public interface McResponse {
}
