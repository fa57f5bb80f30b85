/*
 * WorkManager worker that only writes one debug log line under LOG_TAG and then reports success.
 * It never fails or asks for a retry.
 */
package com.example.ad_lib.firebase

import strings.StringDecryptor

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

class MyWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    companion object {
        val LOG_TAG = StringDecryptor.decrypt("", "")
    }

    override fun doWork(): Result {
        Log.d(LOG_TAG, StringDecryptor.decrypt("", ""))
        return Result.success()
    }
}
