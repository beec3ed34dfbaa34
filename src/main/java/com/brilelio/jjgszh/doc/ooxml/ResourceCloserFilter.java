package com.brilelio.jjgszh.doc.ooxml;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import g1.q_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import u6.e_2;

/**
 * 表格条目过滤器，并附带资源关闭等辅助方法. */
public final class ResourceCloserFilter implements OoxmlZip.Filter, q_2.a_2, e_2 {

    /** 依次拼接三段文本。 */
    public static String concat(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /** 关闭或释放各类资源；不支持的类型抛 {@link IllegalArgumentException}。 */
    public static void closeResource(Object resource) throws Exception {
        // AutoCloseable is tested first, so a resource matching it and a later branch is only
        // closed, never released.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            ExecutorService executor = (ExecutorService) resource;
            // The common pool is shared and is never shut down here; an already terminated
            // executor is skipped.
            if (executor != ForkJoinPool.commonPool() && !executor.isTerminated()) {
                executor.shutdown();
                boolean interrupted = false;
                // Keeps waiting until termination; an interrupt does not leave the loop, it only
                // forces shutdownNow once.
                for (;;) {
                    try {
                        if (executor.awaitTermination(1, TimeUnit.DAYS)) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // 只在首次收到中断信号时尝试立即取消。
                        if (!interrupted) {
                            executor.shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                if (interrupted) {
                    // Restores the interrupt flag swallowed during the wait so the caller still
                    // sees it.
                    Thread.currentThread().interrupt();
                }
            }
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
        } else {
            // null also ends here, since instanceof is false for null.
            throw new IllegalArgumentException();
        }
     }

    /** 是否是表格读取所需的条目，供 {@link OoxmlZip#read} 作为 filter 使用。 */
    @Override
    public boolean accept(String name) {
        return XlsxReader.isWorkbookPart(name);
    }

    @Override
    public Object apply(Object input) {
        return ((t2.b_2) input).c;
    }

    @Override
    public void invoke(Object value) {
        // 无需处理
    }

}
