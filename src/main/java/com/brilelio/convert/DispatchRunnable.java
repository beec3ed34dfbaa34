package com.brilelio.convert;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import d1.s0_2;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Runs one action chosen by kind. 0 runs the legal document timeout fallback, 1 syncs app locales
 * for a Context target, and any other value calls e() on the target. The target must have the type
 * its kind expects, or the cast throws.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind != 0) {
            if (kind != 1) {
                ((s0_2.b_2) target).e();
                return;
            }
            Context context = (Context) target;
            // Below API 33 there is no framework locale service, so only the done flag is set.
            if (Build.VERSION.SDK_INT < 33) {
                e.f_2.f_3 = true;
                return;
            }
            ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
            // State 1 is COMPONENT_ENABLED_STATE_ENABLED. The holder service is enabled below once
            // the sync has run, so later runs skip straight to setting the flag.
            if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                g0.c_2 appLocales;
                if (Build.VERSION.SDK_INT >= 33) {
                    // Use the locale service of the first delegate that still has a context.
                    Object localeManager = null;
                    Iterator<WeakReference<e.f_2>> iterator = e.f_2.g.iterator();
                    while (iterator.hasNext()) {
                        e.f_2 delegate = iterator.next().get();
                        if (delegate == null) {
                            continue;
                        }
                        Context delegateContext = delegate.f();
                        if (delegateContext == null) {
                            continue;
                        }
                        localeManager = delegateContext.getSystemService("locale");
                        break;
                    }
                    if (localeManager != null) {
                        LocaleList locales = e.f_2.b_2.a(localeManager);
                        appLocales = new g0.c_2(new g0.e_2(locales));
                    } else {
                        appLocales = g0.c_2.b;
                    }
                } else {
                    appLocales = e.f_2.c;
                    if (appLocales == null) {
                        appLocales = g0.c_2.b;
                    }
                }
                // No locales set in the framework yet: apply the ones read for this context.
                if (appLocales.a.a.isEmpty()) {
                    String languageTags = z.f_2.b(context);
                    Object localeManager = context.getSystemService("locale");
                    if (localeManager != null) {
                        e.f_2.b_2.b(localeManager, e.f_2.a_2.a(languageTags));
                    }
                }
                // This enables the holder service to mark the sync done. Flag 1 (DONT_KILL_APP)
                // keeps the app process running.
                context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
            }
            e.f_2.f_3 = true;
            return;
        }
        LegalDocumentFragment.runTimeoutFallback((LegalDocumentFragment) target);
    }
}
