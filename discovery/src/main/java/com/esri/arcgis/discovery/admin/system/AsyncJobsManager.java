package com.esri.arcgis.discovery.admin.system;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The async jobs of this server, each on a thread of its own and kept in memory while the server
 * runs. A job has an id, a status, attributes (its operation and start time), messages, the
 * errors it ended with and the result its task returned. Cancelling a job that runs interrupts
 * its thread; a job that has ended stays as it ended.
 */
public class AsyncJobsManager {
  private static final AsyncJobsManager instance = new AsyncJobsManager();
  /**
   * Keyed by job id. Jobs are put here fully built, so readers on other threads see their
   * attributes without a lock.
   */
  private static final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
  /** The job whose work the current thread does for it, when another machine asked for that work. */
  private static final ThreadLocal<String> adoptedJob = new ThreadLocal<String>();

  private static final String OPERATION = "operation";
  private static final String START_TIME = "startTime";

  private static class Job {
    final Map<String, String> attributes = new LinkedHashMap<String, String>();
    final List<String> messages = new ArrayList<String>();
    /**
     * Volatile so lock-free readers such as getJobStatus see the latest status; every change
     * happens under the job's lock.
     */
    volatile AsyncJobStatus status = AsyncJobStatus.EXECUTING;
    volatile String error;
    volatile Object result;
    /**
     * Set under the job's lock before the thread starts, so cancelJob, which takes the same lock,
     * never sees it null.
     */
    Thread thread;
  }

  private AsyncJobsManager() {
  }

  public static AsyncJobsManager getInstance() {
    return instance;
  }

  /**
   * Runs a task on a thread of its own.
   *
   * @param operation what the job does, kept as its attribute
   * @return the id of the job
   */
  public String submit(String operation, Callable<Object> task) {
    String jobId = UUID.randomUUID().toString();
    Job job = new Job();
    job.attributes.put(OPERATION, operation);
    // A new SimpleDateFormat each time, because one instance is not safe to share between threads.
    job.attributes.put(START_TIME, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));
    addMessage(job, "Started " + operation + ".");
    // The job is listed and its thread started inside the lock. A cancel that finds the job waits
    // here until the thread exists.
    synchronized (job) {
      job.thread = new Thread(() -> run(job, task), "async-job-" + jobId);
      // Daemon, so jobs still running do not keep the server process alive.
      job.thread.setDaemon(true);
      jobs.put(jobId, job);
      job.thread.start();
    }
    return jobId;
  }

  private static void run(Job job, Callable<Object> task) {
    try {
      Object result = task.call();
      synchronized (job) {
        // Only a running job completes. A job cancelled while its task ran stays CANCELLED and the
        // result is dropped.
        if (job.status == AsyncJobStatus.EXECUTING) {
          job.result = result;
          job.status = AsyncJobStatus.COMPLETED;
          addMessage(job, "Completed.");
        }
      }
    } catch (Exception | Error e) {
      synchronized (job) {
        if (job.status == AsyncJobStatus.EXECUTING) {
          // Some exceptions have no message; toString then gives at least the class name.
          job.error = e.getMessage() == null ? e.toString() : e.getMessage();
          // A failure also ends COMPLETED, with the error set and the result left null.
          job.status = AsyncJobStatus.COMPLETED;
          addMessage(job, "Failed: " + job.error);
        }
      }
    }
  }

  private static void addMessage(Job job, String message) {
    // The list is a plain ArrayList, so every reader and writer locks on it. The lock order is
    // job, then messages.
    synchronized (job.messages) {
      job.messages.add(message);
    }
  }

  /** The ids of all the jobs. */
  public String[] getAllAsyncJobs() {
    return jobs.keySet().toArray(new String[0]);
  }

  /** The status of a job; UNAVAILABLE when there is no such job. */
  public AsyncJobStatus getJobStatus(String jobId) {
    Job job = job(jobId);
    return job == null ? AsyncJobStatus.UNAVAILABLE : job.status;
  }

  /** The job's operation and start time; none for an unknown job. */
  public Map<String, String> getJobAttributes(String jobId) {
    Job job = job(jobId);
    // A copy, so callers cannot change the job's own attributes.
    return job == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(job.attributes);
  }

  public String[] getJobMessages(String jobId) {
    Job job = job(jobId);
    if (job == null) {
      return new String[0];
    }
    synchronized (job.messages) {
      return job.messages.toArray(new String[0]);
    }
  }

  /** The errors the job ended with: one empty string when it had none. */
  public String[] getJobErrors(String jobId) {
    Job job = job(jobId);
    // Always exactly one element.
    return new String[] { job == null || job.error == null ? "" : job.error };
  }

  /** Whether the job completed and its task returned a result. */
  public boolean isResultAvailable(String jobId) {
    Job job = job(jobId);
    // A task that returned null counts as having no result.
    return job != null && job.status == AsyncJobStatus.COMPLETED && job.result != null;
  }

  /** What the job's task returned; null while it runs, when it failed or for an unknown job. */
  public static Object getAsyncJobResult(String jobId) {
    Job job = job(jobId);
    return job == null ? null : job.result;
  }

  /** Cancels a job that runs: its thread is interrupted and it is CANCELLED. Other jobs stay as they are. */
  public void cancelJob(String jobId) {
    Job job = job(jobId);
    if (job == null) {
      return;
    }
    synchronized (job) {
      if (job.status == AsyncJobStatus.EXECUTING) {
        job.status = AsyncJobStatus.CANCELLED;
        addMessage(job, "Cancelled.");
        // The interrupt only asks the task to stop. A task that runs on anyway has its outcome
        // dropped by run.
        job.thread.interrupt();
      }
    }
  }

  /**
   * Lets the current thread work for a job that another machine of the site runs: a request of that
   * job's work names it, so that the work here counts as the job's until {@link #detachThread()}.
   */
  public static void adoptThread(String jobId) {
    // Each adoptThread must be paired with detachThread on the same thread. Otherwise a reused
    // thread keeps counting as the job's.
    adoptedJob.set(jobId);
  }

  /** Ends what {@link #adoptThread} began on the current thread. */
  public static void detachThread() {
    adoptedJob.remove();
  }

  /** Whether the current thread works for a job ({@link #adoptThread}). */
  public static boolean isJobAsync() {
    return adoptedJob.get() != null;
  }

  private static Job job(String jobId) {
    // Guarded because ConcurrentHashMap.get throws on a null key.
    return jobId == null ? null : jobs.get(jobId);
  }
}
