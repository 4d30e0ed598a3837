/*
 * Runs one-shot asynchronous calls keyed by method name and finishes them when a result code
 * arrives. addTask registers a task in the shared static allTask map and runs it, rejecting a name
 * already pending. onResult later completes at most one registered task whose success or failure
 * codes match.
 */
package com.video;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 异步任务：runnable 返回负数时视为前置校验失败，调用 onError
 * 收到的结果 code 等于 onGetSuccessCode 时，调用 onSuccess
 * 收到的结果 code 包含在 onGetFailedCodes 中时，调用 onError
 */
interface ChannelSyncTask {
    Map<String,ChannelSyncTask> allTask = new HashMap<>();


    static void addTask(String method,ChannelSyncTask task){
        if (allTask.containsKey(method)){
            task.onError(-1,"异步函数不可重复调用");
            return;
        }
        // The task is registered before runnable runs, so a result delivered during runnable can
        // already find it.
        allTask.put(method,task);
        int resultCode = task.runnable();
        if (resultCode < 0 ){
            task.onError(resultCode,"前置校验失败");
            allTask.remove(method);
            return;
        }
    }


    static void onResult(int resultCode,String message){
        Iterator<ChannelSyncTask> iterator = allTask.values().iterator();
        while (iterator.hasNext()) {
            ChannelSyncTask task = iterator.next();
            int successCode = task.onGetSuccessCode();
            List<Integer> failedCodes = task.onGetFailedCodes();
            // Each task is tested for success before failure, and HashMap iteration order is
            // unspecified, so when several tasks share a code any one of them may be completed.
            if (resultCode == successCode){
                task.onSuccess();
                iterator.remove();
                break;
            }
            if (failedCodes.contains(resultCode)){
                task.onError(resultCode,message);
                iterator.remove();
                break;
            }
        }
    }

    int runnable();

    int onGetSuccessCode();
    List<Integer> onGetFailedCodes();
    void onSuccess();
    void onError(int code, String message);
}
