/*
 * Bundles many unrelated small jobs into one Runnable. run() switches on kind and casts target and
 * arg to the types that branch expects, so a task must be built with objects that match its kind
 * or a ClassCastException follows. Kinds 0 through 13 drive measurement start-up, consent
 * defaults, trigger registration, session and screen reporting and uploader set-up. Kinds 14
 * through 20 finish token tasks, send cancel requests, assemble socket frames, handle socket
 * errors, run a retry helper's task, raise events and forward ad events. Any other kind drains a
 * dispatcher's queue, swapping each next task into arg.
 */
package app.task;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.internal.measurement.zzdl;
import com.google.android.gms.internal.measurement.zzdt;
import com.google.android.gms.internal.measurement.zzox;
import com.google.android.gms.internal.measurement.zzrl;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one of several small tasks, chosen by {@code kind}, on its target and argument.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch of run(), and each value fixes which classes target and arg must be;
     * toString() also treats 13 specially.
     */
    public final int kind;
    /**
     * Not final because the default branch replaces it with each next task taken from the
     * dispatcher, so after that branch runs it no longer holds the task first passed in.
     */
    public Object arg;
    public final Object target;

    /**
     * Stores the three values as given; the next constructor does the same with its parameters in
     * another order.
     */
    public DispatchTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.arg = arg;
        this.target = target;
    }

    /**
     * Same assignments as the constructor above, only with the parameters reordered.
     */
    public DispatchTask(Object arg, Object target, int kind) {
        this.kind = kind;
        this.arg = arg;
        this.target = target;
    }

    /**
     * Fixes kind at 11, the branch that appends runnable to owner's pending task list and asks
     * owner to process that list.
     */
    public DispatchTask(Uploader owner, Runnable runnable) {
        this.kind = 11;
        this.arg = owner;
        this.target = runnable;
    }

    @Override
    public final void run() {
        // Every case ends in its own return, so no branch falls through into the next one.
        switch (this.kind) {
            case 0: {
                ((MeasurementHost) this.arg).zzd();
                // On the main thread the target is not touched: this same task is only posted
                // through the host's zzl() and the branch returns.
                if (threading.ThreadChecks.isMainThread()) {
                    ((MeasurementHost) this.arg).zzl().post(this);
                } else {
                    // scheduledAt is read and reset to 0 before execute(), so one nonzero stamp
                    // leads to at most one execute(); a second run of this task sees 0 and skips
                    // it.
                    boolean scheduled = ((DelayedRunnable) this.target).scheduledAt != 0L;
                    ((DelayedRunnable) this.target).scheduledAt = 0L;
                    if (scheduled) {
                        ((DelayedRunnable) this.target).execute();
                    }
                }
                return;
            }
            case 1: {
                // Start-up sequence for the measurement core; the worker-thread check runs before
                // any component is built, so calling this from another thread stops it here.
                MeasurementCore core = (MeasurementCore) this.target;
                InitParams params = (InitParams) this.arg;
                Scheduler scheduler = core.scheduler;
                MeasurementCore.assertReady(scheduler);
                scheduler.checkOnWorkerThread();
                // Each of these four components is created, initialized and then stored on core;
                // identity also takes the dynamite version from params and is read back from
                // core.identity further down.
                PlatformInfo platformInfo = new PlatformInfo(core);
                platformInfo.initialize();
                core.platformInfo = platformInfo;
                long dynamiteVersion = params.dynamiteVersion;
                AppIdentity identity = new AppIdentity(core, dynamiteVersion);
                identity.initialize();
                core.identity = identity;
                LocalStore localStore = new LocalStore(core);
                localStore.initialize();
                core.localStore = localStore;
                ServiceClient serviceClient = new ServiceClient(core);
                serviceClient.initialize();
                core.serviceClient = serviceClient;
                MeasurementUtils utils = core.utils;
                // utils, prefs and identity each get onInitialize() behind an initialized flag, so
                // running this branch twice on the same core throws 'Can't initialize twice'. Each
                // success bumps initializedComponentCount, which is compared with
                // expectedComponentCount below.
                if (utils.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                utils.onInitialize();
                ((MeasurementCore) utils.core).initializedComponentCount.incrementAndGet();
                utils.initialized = true;
                MeasurementPrefs prefs = core.preferences;
                if (prefs.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                prefs.onInitialize();
                ((MeasurementCore) prefs.core).initializedComponentCount.incrementAndGet();
                prefs.initialized = true;
                AppIdentity coreIdentity = core.identity;
                if (coreIdentity.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                coreIdentity.onInitialize();
                ((MeasurementCore) coreIdentity.core).initializedComponentCount.incrementAndGet();
                coreIdentity.initialized = true;
                Logger logger = core.logger;
                MeasurementCore.assertReady(logger);
                LogChannel info = logger.info;
                info.logArg("App measurement initialized, version", 102001L);
                MeasurementCore.assertReady(logger);
                info.log("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");
                // The debug-app hint is logged only when no custom app id is set; which of the two
                // messages appears depends on whether this app id matches the configured debug
                // app.
                String appId = identity.getAppId();
                if (TextUtils.isEmpty(core.customAppId)) {
                    String message;
                    if (utils.isDebugApp(appId, core.config.debugApp)) {
                        MeasurementCore.assertReady(logger);
                        message = "Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none.";
                    } else {
                        MeasurementCore.assertReady(logger);
                        message = "To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app "
                                + appId;
                    }
                    info.log(message);
                }
                MeasurementCore.assertReady(logger);
                logger.debug.log("Debug-level message logging enabled");
                // A count mismatch is only logged as an error; start-up continues and core is
                // still marked initialized.
                int expectedCount = core.expectedComponentCount;
                AtomicInteger initializedCount = core.initializedComponentCount;
                if (expectedCount != initializedCount.get()) {
                    MeasurementCore.assertReady(logger);
                    logger.error.logArgs(expectedCount, "Not all components initialized", initializedCount.get());
                }
                core.initialized = true;
                // initializationParams may be null; every later read of it and of its zzg bundle
                // is guarded by a null check first.
                zzdt initializationParams = params.initializationParams;
                MeasurementCore.assertReady(scheduler);
                scheduler.checkOnWorkerThread();
                // The trigger receiver is registered only when zzrl.zza() is true, the
                // ENABLE_TRIGGERS flag is on and ad services are available; the same three
                // conditions gate the trigger thread near the end of this branch.
                boolean triggersSupported = zzrl.zza();
                MeasurementUtils coreUtils = core.utils;
                MeasurementConfig config = core.config;
                if (triggersSupported && config.isFeatureEnabled(null, Flags.ENABLE_TRIGGERS)) {
                    MeasurementCore.assertInitialized(coreUtils);
                    if (coreUtils.isAdServicesAvailable()) {
                        coreUtils.checkOnWorkerThread();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
                        MeasurementCore receiverCore = (MeasurementCore) coreUtils.core;
                        receivers.CoreReceiver receiver = new receivers.CoreReceiver(receiverCore, 4, 0);
                        compat.ReceiverCompat.registerReceiver(coreUtils.zza(), receiver, filter, Context.RECEIVER_EXPORTED);
                        coreUtils.zzj().debug.log("Registered app receiver");
                    }
                }
                MeasurementPrefs corePrefs = core.preferences;
                MeasurementCore.assertInitialized(corePrefs);
                // storedConsent is the fallback: it becomes the initial consent whenever neither
                // the manifest nor the init parameters yield one.
                ConsentState storedConsent = corePrefs.getConsent();
                boolean consentEnums = zzox.zza();
                ConsentType analyticsStorage = ConsentType.ANALYTICS_STORAGE;
                ConsentStatus uninitialized = ConsentStatus.UNINITIALIZED;
                // startTime stamps every consent change made in this branch and is also the value
                // persisted as first open time.
                long startTime = core.startTime;
                EventManager eventManager = core.eventManager;
                int storedSource = storedConsent.source;
                ConsentState defaultConsent;
                // Manifest defaults win; otherwise consent may come from the init parameters.
                if (consentEnums && config.isFeatureEnabled(null, Flags.CONSENT_STATUS_MAP)) {
                    // With the status-map feature, manifest values are read as ConsentStatus; they
                    // are applied with source -10 only when at least one of the two is not
                    // UNINITIALIZED and prefs accept source -10.
                    ConsentStatus adStorage = config.getConsentDefault("google_analytics_default_allow_ad_storage", false);
                    ConsentStatus analyticsStatus = config.getConsentDefault("google_analytics_default_allow_analytics_storage", false);
                    if ((adStorage != uninitialized || analyticsStatus != uninitialized) && corePrefs.canSetConsent(-10)) {
                        EnumMap map = new EnumMap<>(ConsentType.class);
                        map.put(ConsentType.AD_STORAGE, adStorage);
                        map.put(analyticsStorage, analyticsStatus);
                        defaultConsent = new ConsentState(map, -10);
                    } else if (TextUtils.isEmpty(core.getIdentity().getGmpAppId())
                            || storedSource != 0 && storedSource != 30 && storedSource != 10 && storedSource != 30 && storedSource != 30 && storedSource != 40) {
                        // The init bundle is used, with source 30, only when there is no GMP app
                        // id, the bundle exists, prefs accept source 30 and the parsed consent has
                        // settings; every other way into this branch leaves defaultConsent null,
                        // e.g. a non-empty GMP app id with stored source 20.
                        if (!TextUtils.isEmpty(core.getIdentity().getGmpAppId()) || initializationParams == null
                                || initializationParams.zzg == null || !corePrefs.canSetConsent(30)
                                || !(defaultConsent = ConsentState.fromBundle(30, initializationParams.zzg)).hasSettings()) {
                            defaultConsent = null;
                        }
                    } else {
                        // Reached only with a GMP app id and a stored source of 0, 10, 30 or 40:
                        // consent is reset to an empty -10 state at startTime, and the stored
                        // consent then serves as the initial one.
                        MeasurementCore.assertStarted(eventManager);
                        ConsentState resetConsent = new ConsentState(null, null, -10);
                        eventManager.setConsent(resetConsent, startTime, false);
                        defaultConsent = null;
                    }
                } else {
                    // Without the status-map feature the same precedence is applied using nullable
                    // Booleans, where null means the manifest sets nothing.
                    Boolean adStorageAllowed = config.getBooleanSetting("google_analytics_default_allow_ad_storage");
                    Boolean analyticsAllowed = config.getBooleanSetting("google_analytics_default_allow_analytics_storage");
                    if ((adStorageAllowed != null || analyticsAllowed != null) && corePrefs.canSetConsent(-10)) {
                        defaultConsent = new ConsentState(adStorageAllowed, analyticsAllowed, -10);
                    } else if (TextUtils.isEmpty(core.getIdentity().getGmpAppId())
                            || storedSource != 0 && storedSource != 30 && storedSource != 10 && storedSource != 30 && storedSource != 30 && storedSource != 40) {
                        if (!TextUtils.isEmpty(core.getIdentity().getGmpAppId()) || initializationParams == null
                                || initializationParams.zzg == null || !corePrefs.canSetConsent(30)
                                || !(defaultConsent = ConsentState.fromBundle(30, initializationParams.zzg)).hasSettings()) {
                            defaultConsent = null;
                        }
                    } else {
                        MeasurementCore.assertStarted(eventManager);
                        ConsentState resetConsent = new ConsentState(null, null, -10);
                        eventManager.setConsent(resetConsent, startTime, false);
                        defaultConsent = null;
                    }
                }
                // An adopted default is written through setConsent, synced only when CONSENT_SYNC
                // is on; either way setInitialConsent receives whichever consent is now in effect.
                if (defaultConsent != null) {
                    MeasurementCore.assertStarted(eventManager);
                    eventManager.setConsent(defaultConsent, startTime, config.isFeatureEnabled(null, Flags.CONSENT_SYNC));
                } else {
                    defaultConsent = storedConsent;
                }
                MeasurementCore.assertStarted(eventManager);
                eventManager.setInitialConsent(defaultConsent);
                // DMA defaults follow the consent order: a manifest value (-10) first, then the
                // init bundle (30) when there is no GMP app id, otherwise a reset; breaking out of
                // dmaDefaults skips the later steps once a manifest value is applied.
                int dmaSource = corePrefs.getDmaConsent().source;
                boolean dmaConsentEnums = zzox.zza();
                Logger coreLogger = core.logger;
                dmaDefaults: {
                    DmaConsent manifestDma;
                    boolean sync;
                    if (dmaConsentEnums && config.isFeatureEnabled(null, Flags.CONSENT_STATUS_MAP)) {
                        // The ad personalization default from the manifest is only logged here and
                        // never applied.
                        ConsentStatus adPersonalization = config.getConsentDefault("google_analytics_default_allow_ad_personalization_signals", true);
                        if (adPersonalization != uninitialized) {
                            MeasurementCore.assertReady(coreLogger);
                            coreLogger.verbose.logArg("Default ad personalization consent from Manifest", adPersonalization);
                        }
                        ConsentStatus adUserData = config.getConsentDefault("google_analytics_default_allow_ad_user_data", true);
                        // isHigherPrecedence(-10, dmaSource) decides whether the manifest value
                        // may replace the stored DMA consent.
                        if (adUserData != uninitialized && ConsentState.isHigherPrecedence(-10, dmaSource)) {
                            MeasurementCore.assertStarted(eventManager);
                            EnumMap map = new EnumMap<>(ConsentType.class);
                            map.put(ConsentType.AD_USER_DATA, adUserData);
                            eventManager.setDmaConsent(new DmaConsent(map, -10, null, null), config.isFeatureEnabled(null, Flags.CONSENT_SYNC));
                            break dmaDefaults;
                        }
                    } else {
                        Boolean adUserDataAllowed = config.getBooleanSetting("google_analytics_default_allow_ad_user_data");
                        if (adUserDataAllowed != null && ConsentState.isHigherPrecedence(-10, dmaSource)) {
                            MeasurementCore.assertStarted(eventManager);
                            manifestDma = new DmaConsent(-10, null, adUserDataAllowed, null);
                            sync = config.isFeatureEnabled(null, Flags.CONSENT_SYNC);
                            eventManager.setDmaConsent(manifestDma, sync);
                            break dmaDefaults;
                        }
                    }
                    // With a GMP app id and a stored DMA source of 0 or 30 the else branch resets
                    // DMA consent to an empty -10 entry; on every other path the two checks below
                    // act only when there is no GMP app id.
                    if (TextUtils.isEmpty(core.getIdentity().getGmpAppId()) || dmaSource != 0 && dmaSource != 30) {
                        if (TextUtils.isEmpty(core.getIdentity().getGmpAppId()) && initializationParams != null
                                && initializationParams.zzg != null && ConsentState.isHigherPrecedence(30, dmaSource)) {
                            DmaConsent bundleDma = DmaConsent.fromBundle(30, initializationParams.zzg);
                            if (bundleDma.hasSettings()) {
                                MeasurementCore.assertStarted(eventManager);
                                eventManager.setDmaConsent(bundleDma, config.isFeatureEnabled(null, Flags.CONSENT_SYNC));
                            }
                        }
                        // The allow_personalized_ads user property is set from the bundle only
                        // while prefs hold no personalized-ads value, so an existing stored choice
                        // is kept.
                        if (TextUtils.isEmpty(core.getIdentity().getGmpAppId()) && initializationParams != null
                                && initializationParams.zzg != null && corePrefs.personalizedAds.get() == null) {
                            Boolean personalizedAds = DmaConsent.getPersonalizedAds(initializationParams.zzg);
                            if (personalizedAds != null) {
                                MeasurementCore.assertStarted(eventManager);
                                eventManager.setUserProperty(initializationParams.zze, "allow_personalized_ads", personalizedAds.toString(), false);
                            }
                        }
                    } else {
                        MeasurementCore.assertStarted(eventManager);
                        manifestDma = new DmaConsent(-10, null, null, null);
                        sync = config.isFeatureEnabled(null, Flags.CONSENT_SYNC);
                        eventManager.setDmaConsent(manifestDma, sync);
                    }
                }
                // A missing setting counts as enabled; only an explicit false skips the TCF
                // listener and the data refresh.
                Boolean tcfEnabled = config.getBooleanSetting("google_analytics_tcf_data_enabled");
                if (tcfEnabled == null || tcfEnabled) {
                    MeasurementCore.assertReady(coreLogger);
                    coreLogger.debug.log("TCF client enabled.");
                    MeasurementCore.assertStarted(eventManager);
                    eventManager.checkOnWorkerThread();
                    eventManager.zzj().debug.log("Register tcfPrefChangeListener.");
                    // The listener and its task are built once and reused; registration with the
                    // default prefs happens on every pass through here.
                    if (eventManager.tcfListener == null) {
                        MeasurementCore listenerCore = (MeasurementCore) eventManager.core;
                        eventManager.tcfTask = new ComponentRunnable(eventManager, listenerCore, 1);
                        eventManager.tcfListener = new TcfPrefsListener(eventManager);
                    }
                    eventManager.getPrefs().getDefaultPrefs().registerOnSharedPreferenceChangeListener(eventManager.tcfListener);
                    MeasurementCore.assertStarted(eventManager);
                    eventManager.refreshTcfData();
                }
                LongPref firstOpenTime = corePrefs.firstOpenTime;
                // First open time is written only while it is still 0, so later starts keep the
                // first value; the app-id change path below overwrites it with startTime.
                if (firstOpenTime.get() == 0L) {
                    MeasurementCore.assertReady(coreLogger);
                    coreLogger.verbose.logArg("Persisting first open", startTime);
                    firstOpenTime.set(startTime);
                }
                MeasurementCore.assertStarted(eventManager);
                preview.PreviewSettings previewSettings = eventManager.previewSettings;
                // The stored preview key is cleared only when the preview settings both have an
                // override and report that it should be cleared.
                if (previewSettings.hasOverride() && previewSettings.shouldClear()) {
                    MeasurementPrefs previewPrefs = previewSettings.core.preferences;
                    MeasurementCore.assertInitialized(previewPrefs);
                    previewPrefs.previewKey.set(null);
                }
                upload: {
                    // When uploading is impossible nothing is stored or sent to the service; if
                    // measurement is enabled the likely causes are logged as errors, and start-up
                    // then goes on to the trigger check.
                    if (!core.isUploadPossible()) {
                        if (core.isEnabled()) {
                            MeasurementCore.assertInitialized(coreUtils);
                            if (!coreUtils.hasPermission("android.permission.INTERNET")) {
                                MeasurementCore.assertReady(coreLogger);
                                coreLogger.error.log("App is missing INTERNET permission");
                            }
                            if (!coreUtils.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                                MeasurementCore.assertReady(coreLogger);
                                coreLogger.error.log("App is missing ACCESS_NETWORK_STATE permission");
                            }
                            Context context = core.context;
                            // Receiver and service registration checks are skipped for instant
                            // apps and when the config disables the service check.
                            if (!common.AppWrappers.packageManager(context).isCallerInstantApp() && !config.isServiceCheckDisabled()) {
                                if (!MeasurementUtils.isReceiverEnabled(context)) {
                                    MeasurementCore.assertReady(coreLogger);
                                    coreLogger.error.log("AppMeasurementReceiver not registered/enabled");
                                }
                                if (!MeasurementUtils.isServiceEnabled(context)) {
                                    MeasurementCore.assertReady(coreLogger);
                                    coreLogger.error.log("AppMeasurementService not registered/enabled");
                                }
                            }
                            MeasurementCore.assertReady(coreLogger);
                            coreLogger.error.log("Uploading is not possible. App measurement disabled");
                        }
                    } else {
                        boolean noGmpAppId = TextUtils.isEmpty(core.getIdentity().getGmpAppId());
                        StringPref appInstanceIdPref = corePrefs.appInstanceId;
                        // The appIds block is skipped only when both the GMP app id and admobAppId
                        // are empty, which leaves the stored ids untouched.
                        appIds: {
                            if (noGmpAppId) {
                                AppIdentity currentIdentity = core.getIdentity();
                                currentIdentity.checkInitialized();
                                if (TextUtils.isEmpty(currentIdentity.admobAppId)) {
                                    break appIds;
                                }
                            }
                            core.getUtils();
                            String gmpAppId = core.getIdentity().getGmpAppId();
                            corePrefs.checkOnWorkerThread();
                            String storedGmpAppId = corePrefs.getPrefs().getString("gmp_app_id", null);
                            AppIdentity idsIdentity = core.getIdentity();
                            idsIdentity.checkInitialized();
                            String admobAppId = idsIdentity.admobAppId;
                            corePrefs.checkOnWorkerThread();
                            // When stored ids differ from current ones, all prefs are cleared but
                            // measurement-enabled is written back, local data is reset, the
                            // service is cleared and reconnected, first open time restarts at
                            // startTime and the app instance id is dropped.
                            if (MeasurementUtils.appIdsChanged(gmpAppId, storedGmpAppId, admobAppId, corePrefs.getPrefs().getString("admob_app_id", null))) {
                                MeasurementCore.assertReady(coreLogger);
                                coreLogger.info.log("Rechecking which service to use due to a GMP App Id change");
                                corePrefs.checkOnWorkerThread();
                                Boolean measurementEnabled = corePrefs.getMeasurementEnabled();
                                SharedPreferences.Editor editor = corePrefs.getPrefs().edit();
                                editor.clear();
                                editor.apply();
                                if (measurementEnabled != null) {
                                    corePrefs.setMeasurementEnabled(measurementEnabled);
                                }
                                MeasurementCore.assertStarted(core.localStore);
                                core.localStore.reset();
                                core.serviceClient.clearServiceData();
                                core.serviceClient.connect();
                                firstOpenTime.set(startTime);
                                appInstanceIdPref.set(null);
                            }
                            // The current ids are stored after the comparison, so the next start
                            // compares against these values.
                            String newGmpAppId = core.getIdentity().getGmpAppId();
                            corePrefs.checkOnWorkerThread();
                            SharedPreferences.Editor gmpEditor = corePrefs.getPrefs().edit();
                            gmpEditor.putString("gmp_app_id", newGmpAppId);
                            gmpEditor.apply();
                            AppIdentity updatedIdentity = core.getIdentity();
                            updatedIdentity.checkInitialized();
                            String newAdmobAppId = updatedIdentity.admobAppId;
                            corePrefs.checkOnWorkerThread();
                            SharedPreferences.Editor admobEditor = corePrefs.getPrefs().edit();
                            admobEditor.putString("admob_app_id", newAdmobAppId);
                            admobEditor.apply();
                        }
                        // Without analytics-storage consent the stored app instance id is cleared
                        // first, so the event manager then receives null.
                        if (!corePrefs.getConsent().isGranted(analyticsStorage)) {
                            appInstanceIdPref.set(null);
                        }
                        MeasurementCore.assertStarted(eventManager);
                        eventManager.setAppInstanceId(appInstanceIdPref.get());
                        MeasurementCore.assertInitialized(coreUtils);
                        boolean remoteConfigPresent = false;
                        // Probes for the remote config class by name through the class loader;
                        // when it is absent any stored feature rollouts are cleared with a
                        // warning.
                        try {
                            coreUtils.zza().getClassLoader()
                                    .loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
                            remoteConfigPresent = true;
                        } catch (ClassNotFoundException ignored) {}
                        if (!remoteConfigPresent) {
                            StringPref featureRollouts = corePrefs.featureRollouts;
                            if (!TextUtils.isEmpty(featureRollouts.get())) {
                                MeasurementCore.assertReady(coreLogger);
                                coreLogger.warning.log("Remote config removed with active feature rollouts");
                                featureRollouts.set(null);
                            }
                        }
                        // The rest of the upload set-up needs at least one of the two app ids;
                        // with neither it leaves the upload block.
                        if (TextUtils.isEmpty(core.getIdentity().getGmpAppId())) {
                            AppIdentity currentIdentity = core.getIdentity();
                            currentIdentity.checkInitialized();
                            if (TextUtils.isEmpty(currentIdentity.admobAppId)) {
                                break upload;
                            }
                        }
                        boolean enabled = core.isEnabled();
                        SharedPreferences sharedPrefs = corePrefs.sharedPrefs;
                        // The deferred-collection pref is written only when it is absent from
                        // prefs and not set in config, and it stores the opposite of the enabled
                        // state, e.g. disabled measurement stores true.
                        if ((sharedPrefs == null || !sharedPrefs.contains("deferred_analytics_collection")) && !config.isDeferredCollectionSet()) {
                            corePrefs.setDeferredCollection(!enabled);
                        }
                        if (enabled) {
                            MeasurementCore.assertStarted(eventManager);
                            eventManager.onMeasurementEnabled();
                        }
                        // The session timer starts whether or not measurement is enabled.
                        SessionTracker sessionTracker = core.sessionTracker;
                        MeasurementCore.assertStarted(sessionTracker);
                        sessionTracker.sessionTimer.start();
                        // Asks the service client for the app instance id, then sends the stored
                        // default event parameters together with freshly built app metadata to the
                        // service.
                        core.getServiceClient().getAppInstanceId(new AtomicReference<>());
                        ServiceClient client = core.getServiceClient();
                        Bundle defaultParams = corePrefs.defaultEventParams.get();
                        client.checkOnWorkerThread();
                        client.checkInitialized();
                        AppMetadata metadata = client.buildAppMetadata(false);
                        client.runOnService(new ServiceCall(client, metadata, defaultParams, 0));
                    }
                }
                // Starts trigger registration on a new thread behind the same three gates used for
                // the receiver above.
                if (zzrl.zza() && config.isFeatureEnabled(null, Flags.ENABLE_TRIGGERS)) {
                    MeasurementCore.assertInitialized(coreUtils);
                    if (coreUtils.isAdServicesAvailable()) {
                        MeasurementCore.assertStarted(eventManager);
                        TriggerRunnable triggerRunnable = new TriggerRunnable(eventManager, 0);
                        new Thread(triggerRunnable).start();
                    }
                }
                // initCompleted is set last, so it becomes true only after every step above has
                // run without throwing.
                corePrefs.initCompleted.set(true);
                return;
            }
            case 2: {
                // Clears the conditional property when its value is null and sets it otherwise;
                // either way nothing happens unless app metadata exists for its app id, and
                // checkNotNull rejects a null app id first.
                UploaderProxy proxy = (UploaderProxy) this.target;
                proxy.uploader.checkStarted();
                if (((ConditionalProperty) this.arg).property.getValue() == null) {
                    Uploader uploader = proxy.uploader;
                    ConditionalProperty property = (ConditionalProperty) this.arg;
                    String appId = property.appId;
                    checks.Checks.checkNotNull(appId);
                    AppMetadata metadata = uploader.getAppMetadata(appId);
                    if (metadata != null) {
                        uploader.clearConditionalProperty(property, metadata);
                    }
                } else {
                    Uploader uploader = proxy.uploader;
                    ConditionalProperty property = (ConditionalProperty) this.arg;
                    String appId = property.appId;
                    checks.Checks.checkNotNull(appId);
                    AppMetadata metadata = uploader.getAppMetadata(appId);
                    if (metadata != null) {
                        uploader.setConditionalProperty(property, metadata);
                    }
                }
                return;
            }
            case 3: {
                EventManager manager = (EventManager) this.arg;
                List triggers = (List) this.target;
                manager.checkOnWorkerThread();
                // Requires Android R or later; on older versions the triggers are not queued and
                // processTriggers is not called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    SparseArray registered = manager.getPrefs().getTriggerTimestamps();
                    for (TriggerUri trigger : (List<TriggerUri>) triggers) {
                        // Skip triggers already registered at this time or later.
                        if (registered.contains(trigger.source) && (Long) registered.get(trigger.source) >= trigger.timestamp) {
                            continue;
                        }
                        // Queued triggers are handled together by processTriggers. Example: a
                        // stored timestamp of 500 for a source skips that source's triggers at 400
                        // or 500 but queues one at 600.
                        manager.getPendingTriggers().add(trigger);
                    }
                    manager.processTriggers();
                }
                return;
            }
            case 4: {
                ScionComponent component = (EventManager) this.arg;
                String appInstanceId = (String) this.target;
                AppIdentity identity = component.getIdentity();
                String current = identity.appInstanceId;
                // A change is reported only when an old id existed and differs, so setting the
                // first id or the same id again skips onAppInstanceIdChanged; the new value is
                // stored in every case.
                boolean changed = current != null && !current.equals(appInstanceId);
                identity.appInstanceId = appInstanceId;
                if (changed) {
                    component.getIdentity().onAppInstanceIdChanged();
                }
                return;
            }
            case 5: {
                // Sets or clears the event manager's interceptor after its worker-thread and
                // initialization checks.
                EventManager manager = ((AppMeasurementDynamiteService) this.target).a.eventManager;
                MeasurementCore.assertStarted(manager);
                callbacks.MeasurementCallback interceptor = (callbacks.MeasurementCallback) this.arg;
                manager.checkOnWorkerThread();
                manager.checkInitialized();
                // Replacing one interceptor with a different one fails the state check; passing
                // the same one again is allowed, and null clears it.
                if (interceptor != null) {
                    EventInterceptor current = manager.eventInterceptor;
                    if (interceptor != current) {
                        checks.Checks.checkState("EventInterceptor already set.", current == null);
                    }
                }
                manager.eventInterceptor = interceptor;
                return;
            }
            case 6: {
                EventManager manager = (EventManager) this.target;
                session.SessionManager sessionManager = manager.getSessionManager();
                Long sessionId;
                // Replies with the stored session id only when analytics storage is granted, the
                // session has not expired at the current wall-clock time and the stored id is not
                // 0; otherwise the reply is null.
                if (!sessionManager.getPrefs().getConsent().isAnalyticsStorageGranted()) {
                    sessionManager.zzj().notice.log("Analytics storage consent denied; will not get session id");
                    sessionId = null;
                } else {
                    MeasurementPrefs prefs = sessionManager.getPrefs();
                    if (!prefs.isSessionExpired(System.currentTimeMillis()) && sessionManager.getPrefs().sessionId.get() != 0L) {
                        sessionId = sessionManager.getPrefs().sessionId.get();
                    } else {
                        sessionId = null;
                    }
                }
                if (sessionId != null) {
                    MeasurementUtils utils = ((MeasurementCore) manager.core).utils;
                    MeasurementCore.assertInitialized(utils);
                    utils.replyLong((zzdl) this.arg, sessionId);
                } else {
                    // The null reply goes straight to the callback, so its RemoteException is
                    // caught and logged here rather than propagated.
                    try {
                        ((zzdl) this.arg).zza(null);
                    } catch (RemoteException e) {
                        Logger logger = ((MeasurementCore) manager.core).logger;
                        MeasurementCore.assertReady(logger);
                        logger.error.logArg("getSessionId failed with exception", e);
                    }
                }
                return;
            }
            // Sets measurement enabled from arg, passing true as the second argument on this path.
            case 7:
                ((EventManager) this.target).setMeasurementEnabled((Boolean) this.arg, true);
                return;
            case 8: {
                EventManager manager = (EventManager) this.target;
                MeasurementPrefs prefs = manager.getPrefs();
                DmaConsent consent = (DmaConsent) this.arg;
                prefs.checkOnWorkerThread();
                DmaConsent stored = prefs.getDmaConsent();
                boolean saved;
                // The proposed DMA consent is saved only when its source has higher precedence
                // than the stored one; otherwise it is dropped with an info log and nothing
                // reaches the service.
                if (ConsentState.isHigherPrecedence(consent.source, stored.source)) {
                    SharedPreferences.Editor editor = prefs.getPrefs().edit();
                    editor.putString("dma_consent_settings", consent.serialized);
                    editor.apply();
                    saved = true;
                } else {
                    saved = false;
                }
                if (saved) {
                    Logger logger = manager.zzj();
                    logger.verbose.logArg("Setting DMA consent(FE)", consent);
                    // An up-to-date service receives the consent through a queued ServiceTask;
                    // otherwise sendDmaConsent(false) is used.
                    boolean upToDate = manager.getServiceClient().isServiceUpToDate();
                    ServiceClient client = manager.getServiceClient();
                    if (upToDate) {
                        client.checkOnWorkerThread();
                        client.checkInitialized();
                        client.runOnService(new ServiceTask(client, 1));
                    } else {
                        client.sendDmaConsent(false);
                    }
                } else {
                    Logger logger = manager.zzj();
                    logger.info.logArg("Lower precedence consent source ignored, proposed source", consent.source);
                }
                return;
            }
            case 9: {
                ServiceClient client = (ServiceClient) this.target;
                MeasurementService service = client.service;
                // Without a bound service the screen is not sent and only an error is logged.
                if (service == null) {
                    client.zzj().error.log("Failed to send current screen to service");
                } else {
                    try {
                        ScreenInfo screen = (ScreenInfo) this.arg;
                        long screenId;
                        String packageName;
                        String screenName;
                        String screenClass;
                        // A null screen is sent as id 0 with null name and class; the package name
                        // is read the same way in both cases.
                        if (screen == null) {
                            packageName = client.zza().getPackageName();
                            screenId = 0L;
                            screenName = null;
                            screenClass = null;
                        } else {
                            screenId = screen.id;
                            screenName = screen.name;
                            screenClass = screen.className;
                            packageName = client.zza().getPackageName();
                        }
                        service.setCurrentScreen(screenId, screenName, screenClass, packageName);
                        // The idle timer is reset only after a successful send, not after a
                        // RemoteException.
                        client.resetIdleTimer();
                    } catch (RemoteException e) {
                        client.zzj().error.logArg("Failed to send current screen to the service", e);
                    }
                }
                return;
            }
            case 10: {
                ServiceClient client = ((MeasurementServiceConnection) this.target).client;
                ComponentName componentName = (ComponentName) this.arg;
                client.checkOnWorkerThread();
                // Acts only while a service is held, so a repeated disconnect notice does nothing;
                // the service field is cleared before connect() is called.
                if (client.service != null) {
                    client.service = null;
                    client.zzj().verbose.logArg("Disconnected from device MeasurementService", componentName);
                    client.checkOnWorkerThread();
                    client.connect();
                }
                return;
            }
            case 11: {
                ((Uploader) this.arg).checkStarted();
                Uploader uploader = (Uploader) this.arg;
                Runnable runnable = (Runnable) this.target;
                uploader.zzl().checkOnWorkerThread();
                // The pending list is created lazily on first use; the runnable is appended at its
                // end before processPendingTasks() runs.
                if (uploader.pendingTasks == null) {
                    uploader.pendingTasks = new ArrayList<>();
                }
                uploader.pendingTasks.add(runnable);
                uploader.processPendingTasks();
                return;
            }
            case 12: {
                Uploader uploader = (Uploader) this.target;
                uploader.zzl().checkOnWorkerThread();
                // Builds the uploader's components in a fixed order on the worker thread; config
                // receives configProvider, which must be non-null, before upload state and the
                // handlers are created.
                uploader.networkWatcher = new NetworkWatcher(uploader);
                LocalDatabase localDatabase = new LocalDatabase(uploader);
                localDatabase.initialize();
                uploader.database = localDatabase;
                MeasurementConfig config = uploader.getConfig();
                ConfigProvider configProvider = uploader.configProvider;
                checks.Checks.checkNotNull(configProvider);
                config.configProvider = configProvider;
                UploadState uploadState = new UploadState(uploader);
                uploadState.initialize();
                uploader.uploadState = uploadState;
                SignalHandler signalHandler = new SignalHandler(uploader);
                signalHandler.initialize();
                uploader.signalHandler = signalHandler;
                SessionHandler sessionHandler = new SessionHandler(uploader);
                sessionHandler.initialize();
                uploader.sessionHandler = sessionHandler;
                EventProcessor eventProcessor = new EventProcessor(uploader);
                eventProcessor.initialize();
                uploader.eventProcessor = eventProcessor;
                uploader.uploadScheduler = new UploadScheduler(uploader);
                // As in measurement start-up, a component count mismatch is only logged and
                // initialization still completes.
                if (uploader.expectedComponents != uploader.initializedComponents) {
                    Logger logger = uploader.zzj();
                    logger.error.logArgs(uploader.expectedComponents, "Not all upload components initialized", uploader.initializedComponents);
                }
                uploader.initialized = true;
                uploader.zzl().checkOnWorkerThread();
                LocalDatabase schemaDb = uploader.database;
                Uploader.assertInitialized(schemaDb);
                schemaDb.checkSchema();
                LocalDatabase triggerDb = uploader.database;
                Uploader.assertInitialized(triggerDb);
                triggerDb.checkOnWorkerThread();
                triggerDb.checkReady();
                // Stale trigger URIs are deleted only when the database is available and the
                // TRIGGER_URI_TTL flag is nonzero, so a TTL of 0 keeps every row.
                if (triggerDb.isAvailable()) {
                    Flag maxAge = Flags.TRIGGER_URI_TTL;
                    if (((Long) maxAge.get(null)).longValue() != 0L) {
                        SQLiteDatabase sqlite = triggerDb.getDatabase();
                        // abs() makes rows stale on either side of now: with a TTL of 1000 and now
                        // 5000, timestamps 3000 and 7000 differ by 2000 and are deleted, while
                        // 4500 stays.
                        int deleted = sqlite.delete("trigger_uris",
                                "abs(timestamp_millis - ?) > cast(? as integer)",
                                new String[]{String.valueOf(System.currentTimeMillis()),
                                String.valueOf(maxAge.get(null))});
                        if (deleted > 0) {
                            Logger logger = triggerDb.zzj();
                            logger.verbose.logArg("Deleted stale trigger uris. rowsDeleted", deleted);
                        }
                    }
                }
                // The first run time is recorded once and kept on later starts.
                if (uploader.uploadState.firstRunTime.get() == 0L) {
                    LongPref firstRun = uploader.uploadState.firstRunTime;
                    firstRun.set(System.currentTimeMillis());
                }
                // start() runs only after initialized is set and the schema and trigger checks are
                // done.
                uploader.start();
                return;
            }
            case 13: {
                // Handles completion of a trigger registration future: success advances the
                // trigger queue, and failure is classified and then retried, requeued or dropped
                // depending on feature flags.
                Future future = (Future) this.arg;
                boolean hasFailureAccess = future instanceof futures.FailureAccess;
                Object callbackObject = this.target;
                Throwable failure;
                callbacks.MeasurementCallback callback;
                handleFailure: {
                    assignCallback: {
                        // For futures exposing failure directly, a stored FailureHolder yields the
                        // cause without calling getDone; any other state falls through to getDone.
                        if (hasFailureAccess) {
                            concurrent.FutureBase trusted = (concurrent.FutureBase) future;
                            Object value;
                            if (trusted instanceof concurrent.TrustedFutureBase && (value = trusted.value) instanceof concurrent.FailureHolder) {
                                failure = ((concurrent.FailureHolder) value).cause;
                            } else {
                                failure = null;
                            }
                            if (failure != null) {
                                break assignCallback;
                            }
                        }
                        // getDone returns on success or throws: an ExecutionException is unwrapped
                        // to its cause, while any other throwable is used as the failure itself.
                        try {
                            common.FutureUtils.getDone(future);
                        } catch (ExecutionException e) {
                            callback = (callbacks.MeasurementCallback) callbackObject;
                            failure = e.getCause();
                            break handleFailure;
                        } catch (Throwable e) {
                            failure = e;
                            break assignCallback;
                        }
                        callbacks.MeasurementCallback succeeded = (callbacks.MeasurementCallback) callbackObject;
                        succeeded.manager.checkOnWorkerThread();
                        // With success tracking on, the trigger is dequeued and the backoff resets
                        // to 1; without it only the registering flag is cleared. Both paths then
                        // let processTriggers continue with the queue.
                        if (succeeded.manager.getConfig().isFeatureEnabled(null, Flags.TRIGGER_SUCCESS_TRACKING)) {
                            succeeded.dequeueTrigger();
                            EventManager manager = succeeded.manager;
                            manager.registeringTrigger = false;
                            manager.retryDelay = 1;
                            Logger logger = manager.zzj();
                            String uri = succeeded.trigger.uri;
                            logger.debug.logArg("Successfully registered trigger URI", uri);
                            succeeded.manager.processTriggers();
                            return;
                        }
                        EventManager manager = succeeded.manager;
                        manager.registeringTrigger = false;
                        manager.processTriggers();
                        Logger logger = succeeded.manager.zzj();
                        String uri = succeeded.trigger.uri;
                        logger.debug.logArg("registerTriggerAsync ran. uri", uri);
                        return;
                    }
                    callback = (callbacks.MeasurementCallback) callbackObject;
                }
                // registeringTrigger is cleared on every failure path so processTriggers can start
                // the next attempt.
                callback.manager.checkOnWorkerThread();
                EventManager failedManager = callback.manager;
                failedManager.registeringTrigger = false;
                // With success tracking off the failure is only logged after processing continues;
                // the trigger is neither requeued nor dequeued.
                if (!failedManager.getConfig().isFeatureEnabled(null, Flags.TRIGGER_SUCCESS_TRACKING)) {
                    callback.manager.processTriggers();
                    callback.manager.zzj().error.logArg("registerTriggerAsync failed with throwable", failure);
                } else {
                    // 1: retry later, 2: retry with backoff, 3: drop the URI.
                    int category;
                    // Classification has its own flag; without it, or with a null message, every
                    // failure takes category 2.
                    if (callback.manager.getConfig().isFeatureEnabled(null, Flags.TRIGGER_ERROR_CLASSIFICATION)) {
                        EventManager manager = callback.manager;
                        String message = failure.getMessage();
                        manager.backgroundRestricted = false;
                        if (message != null) {
                            // IllegalStateException, a message mentioning garbage collection or a
                            // ServiceUnavailableException gives category 1, and a message
                            // containing Background also sets backgroundRestricted; a
                            // SecurityException gives 3 unless its message ends with
                            // READ_DEVICE_CONFIG, which falls to 2.
                            if (failure instanceof IllegalStateException || message.contains("garbage collected")
                                    || failure.getClass().getSimpleName().equals("ServiceUnavailableException")) {
                                if (message.contains("Background")) {
                                    manager.backgroundRestricted = true;
                                }
                                category = 1;
                            } else if (failure instanceof SecurityException && !message.endsWith("READ_DEVICE_CONFIG")) {
                                category = 3;
                            } else {
                                category = 2;
                            }
                        } else {
                            category = 2;
                        }
                    } else {
                        category = 2;
                    }
                    // Indexes 0, 1 and 2 stand for categories 1, 2 and 3.
                    int categoryIndex = category - 1;
                    if (categoryIndex != 0) {
                        if (categoryIndex != 1) {
                            if (categoryIndex == 2) {
                                Logger logger = callback.manager.zzj();
                                ObscuredValue appId = Logger.obscure(callback.manager.getIdentity().getAppId());
                                logger.error.logArgs(appId, "registerTriggerAsync failed. Dropping URI. App ID, Throwable", failure);
                                // Category 3 removes the trigger from the queue for good, resets
                                // the backoff and moves on to the next trigger.
                                callback.dequeueTrigger();
                                EventManager manager = callback.manager;
                                manager.retryDelay = 1;
                                manager.processTriggers();
                            }
                        } else {
                            // Category 2 requeues the trigger, schedules a retry after retryDelay
                            // (logged as seconds) and doubles it: 1, 2, 4, 8, 16 and 32 give six
                            // scheduled retries; at 64 the delay resets to 1 with only a warning
                            // and no retry scheduled.
                            callback.manager.getPendingTriggers().add(callback.trigger);
                            EventManager manager = callback.manager;
                            if (manager.retryDelay > 32) {
                                manager.retryDelay = 1;
                                Logger logger = manager.zzj();
                                ObscuredValue appId = Logger.obscure(callback.manager.getIdentity().getAppId());
                                ObscuredValue reason = Logger.obscure(failure.toString());
                                logger.warning.logArgs(appId, "registerTriggerAsync failed. May try later. App ID, throwable", reason);
                            } else {
                                Logger logger = manager.zzj();
                                ObscuredValue appId = Logger.obscure(callback.manager.getIdentity().getAppId());
                                ObscuredValue delay = Logger.obscure(String.valueOf(callback.manager.retryDelay));
                                ObscuredValue reason = Logger.obscure(failure.toString());
                                logger.warning.logThreeArgs("registerTriggerAsync failed. App ID, delay in seconds, throwable", appId,
                                        delay, reason);
                                EventManager retryManager = callback.manager;
                                int delaySeconds = retryManager.retryDelay;
                                // The retry task is built once and rescheduled on each backoff,
                                // with delaySeconds * 1000 as its delay.
                                if (retryManager.retryTask == null) {
                                    MeasurementCore retryCore = (MeasurementCore) retryManager.core;
                                    retryManager.retryTask = new ComponentRunnable(retryManager, retryCore, 0);
                                }
                                retryManager.retryTask.schedule(delaySeconds * 1000);
                                callback.manager.retryDelay <<= 1;
                            }
                        }
                    } else {
                        // Category 1 requeues the trigger and resets the backoff but schedules no
                        // retry task.
                        Logger logger = callback.manager.zzj();
                        ObscuredValue appId = Logger.obscure(callback.manager.getIdentity().getAppId());
                        ObscuredValue reason = Logger.obscure(failure.toString());
                        logger.warning.logArgs(appId,
                                "registerTriggerAsync failed with retriable error. Will try later. App ID, throwable",
                                reason);
                        EventManager manager = callback.manager;
                        manager.retryDelay = 1;
                        manager.getPendingTriggers().add(callback.trigger);
                    }
                }
                return;
            }
            case 14: {
                // Hands the task result to the token task's completion handler.
                messaging.TokenTask.onComplete((messaging.TokenTask) this.target, (tasks.TaskResult) this.arg);
                return;
            }
            case 15: {
                // Builds a cancel callback for the path and sends an oc request with its segments;
                // while not connected the request is queued as outstanding instead, and
                // checkIdle() runs in both cases.
                pairs.Pair pair = (pairs.Pair) this.target;
                sync.SyncTree syncTree = (sync.SyncTree) pair.first;
                sync.DatabasePath path = (sync.DatabasePath) pair.second;
                completion.TaskSource source = ((completion.CompletionHolder) this.arg).source;
                connection.ConnectionManager manager = syncTree.connectionManager;
                ArrayList pathSegments = path.asList();
                sync.CancelCallback cancelCallback = new sync.CancelCallback(syncTree, path, source);
                if (manager.state == connection.ConnectionState.Connected) {
                    manager.sendRequest(cancelCallback, null, "oc", pathSegments);
                } else {
                    manager.outstandingRequests.add(new connection.PendingRequest("oc", pathSegments, null, cancelCallback));
                }
                manager.checkIdle();
                return;
            }
            case 16: {
                connection.SocketConnection socket = (connection.SocketConnection) ((pairs.Pair) this.target).second;
                String frame = (String) this.arg;
                // Frames arriving after the socket is closed are ignored; otherwise every frame
                // resets the keep-alive first.
                if (!socket.closed) {
                    socket.resetKeepAlive();
                    if (socket.frameReader == null) {
                        // A short numeric message announces how many frames follow.
                        frameCount: {
                            // Example: 3 starts a three-frame message and is consumed; 0 or a
                            // negative count is consumed without starting one, so frameReader
                            // stays null; text longer than six characters or not numeric starts a
                            // one-frame message and is itself that frame.
                            if (frame.length() <= 6) {
                                try {
                                    int count = Integer.parseInt(frame);
                                    if (count > 0) {
                                        socket.beginFrame(count);
                                    }
                                    frame = null;
                                    break frameCount;
                                } catch (NumberFormatException ignored) {}
                            }
                            socket.beginFrame(1);
                        }
                        if (frame == null) {
                            return;
                        }
                    }
                    logging.DebugLogger logger = socket.logger;
                    frames.FrameBuffer reader = socket.frameReader;
                    if (reader.frozen) {
                        throw new IllegalStateException("Trying to add string after reading");
                    }
                    // Empty frames are not stored but still count against framesRemaining.
                    if (frame.length() > 0) {
                        reader.parts.add(frame);
                    }
                    // When the last expected frame arrives, the parts are frozen, joined and
                    // parsed as JSON; frameReader is cleared only after a successful parse, before
                    // the message reaches the delegate.
                    if ((socket.framesRemaining -= 1L) == 0L) {
                        Exception parseError;
                        StringBuilder builder;
                        try {
                            frames.FrameBuffer complete = socket.frameReader;
                            if (complete.frozen) {
                                throw new IllegalStateException("Trying to freeze frozen StringListReader");
                            }
                            complete.frozen = true;
                            HashMap message = json.JsonParser.parseObject(complete.toString());
                            socket.frameReader = null;
                            if (logger.isDebugEnabled()) {
                                logger.debug(null, "handleIncomingFrame complete frame: " + message);
                            }
                            ((connection.MessageHandler) socket.delegate).onMessage(message);
                            return;
                        } catch (IOException e) {
                            parseError = e;
                            builder = new StringBuilder("Error parsing frame: ");
                        } catch (ClassCastException e) {
                            parseError = e;
                            builder = new StringBuilder("Error parsing frame (cast error): ");
                        }
                        // On a parse or cast error frameReader still holds the raw text, which is
                        // logged before the socket is closed and shut down.
                        logger.error(builder.append(socket.frameReader.toString()).toString(), parseError);
                        socket.closeSocket();
                        socket.shutdown();
                    }
                }
                return;
            }
            case 17: {
                Throwable cause = ((websocket.WebSocketError) this.arg).getCause();
                connection.SocketConnection socket = (connection.SocketConnection) ((pairs.Pair) this.target).second;
                // EOF is logged without the error object and any other cause with it; both paths
                // end in onClosed.
                if (cause instanceof EOFException) {
                    socket.logger.debug(null, "WebSocket reached EOF.");
                } else {
                    socket.logger.debug((websocket.WebSocketError) this.arg, "WebSocket error.");
                }
                connection.SocketConnection.onClosed(socket);
                return;
            }
            // pendingTask is cleared before arg runs, so arg can schedule a new pending task
            // without it being wiped afterwards.
            case 18:
                ((frames.RetryHelper) this.target).pendingTask = null;
                ((Runnable) this.arg).run();
                return;
            case 19:
                // Events fire one by one in list order, and the debug text is built only when
                // debug logging is on; if one fire() throws, the remaining events are not raised.
                for (events.Event event : (ArrayList<events.Event>) this.arg) {
                    pairs.Pair pair = (pairs.Pair) this.target;
                    if (((logging.DebugLogger) pair.second).isDebugEnabled()) {
                        ((logging.DebugLogger) pair.second).debug(null, "Raising " + event.toString());
                    }
                    event.fire();
                }
                return;
            // Forwards the map to the channel as an onAdEvent call, with null for the result
            // callback.
            case 20:
                ((ads.AdBridge) this.target).channel.invokeMethod("onAdEvent", (Map) this.arg, null);
                return;
            default: {
                // Runs queued tasks; after 16 runs it hands the thread back when the dispatcher asks for it.
                int runs = 0;
                dispatch.BoundedDispatcher worker;
                do {
                    // A throwing task is passed to the exception handler so the loop goes on with
                    // the next queued task.
                    try {
                        ((Runnable) this.arg).run();
                    } catch (Throwable e) {
                        checks.Checks.handleException(coroutines.EmptyContext.INSTANCE, e);
                    }
                    worker = (dispatch.BoundedDispatcher) this.target;
                    Runnable next = worker.nextTask();
                    // An empty queue ends the loop and returns without re-dispatching.
                    if (next == null) {
                        return;
                    }
                    this.arg = next;
                } while (++runs < 16 || !worker.dispatcher.isDispatchNeeded());
                worker.dispatcher.dispatch(worker, this);
                return;
            }
        }
    }

    @Override
    public final String toString() {
        // Only kind 13 gets a custom string, naming this class and holding the callback from
        // target; every other kind uses the default Object string.
        if (this.kind != 13) {
            return super.toString();
        } else {
            text.ToStringBuilder builder = new text.ToStringBuilder(DispatchTask.class.getSimpleName(), 0);
            callbacks.MeasurementCallback callback = (callbacks.MeasurementCallback) this.target;
            holders.ValueHolder holder = new holders.ValueHolder(21);
            // The new holder is linked after the builder's current tail and becomes the new tail
            // before its value is set to the callback.
            builder.tail.next = holder;
            builder.tail = holder;
            holder.value = callback;
            return builder.toString();
        }
    }
}
