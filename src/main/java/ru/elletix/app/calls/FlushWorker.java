/*
 * Runs one Outbox flush as WorkManager work and asks for a retry when the flush reports failure.
 */
package ru.elletix.app.calls;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Фоновый повтор выгрузки из Outbox.
 */
public class FlushWorker extends Worker {
  public FlushWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

  @Override public ListenableWorker.Result doWork() {
    // retry lets WorkManager reschedule the work under the request's backoff policy.
    return Outbox.flush(getApplicationContext()) ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
  }
}
