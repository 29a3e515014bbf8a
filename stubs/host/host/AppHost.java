package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import bbssite.BbsSite;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android system's part while the phone and watch apps run under Robolectric (see
 * README, stubs/): it runs the main looper in step with the clock, runs each job that the app
 * schedules, opens the screens that the app starts, and reads what a screen shows. Broadcasts are
 * Robolectric's own. It also starts the BBS site stand-in at the address that bbs.domain names.
 */
public final class AppHost {

    private static final long STEP_MILLIS = 20;
    private static final long TIMEOUT_MILLIS = 15000;
    private static final Set<JobInfo> sJobsRun = Collections.newSetFromMap(new IdentityHashMap<>());

    private AppHost() {
    }

    /** Serves data on the port of the bbs.domain address. */
    public static HttpServer startSite(Path data) throws Exception {
        return BbsSite.start(data, URI.create(System.getProperty("bbs.domain")).getPort());
    }

    /** Lets millis pass, for the main looper's clock and for the app's worker threads alike. */
    public static void run(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += STEP_MILLIS) {
            Thread.sleep(STEP_MILLIS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        }
    }

    /** Runs the main looper until condition holds, for 15 s at the most; says whether it holds. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (long passed = 0; passed < TIMEOUT_MILLIS; passed += STEP_MILLIS) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            run(STEP_MILLIS);
        }
        return condition.getAsBoolean();
    }

    /** Starts each job scheduled since the last call, once, and returns their services. */
    public static List<JobService> runJobs() throws Exception {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        List<JobService> started = new ArrayList<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (sJobsRun.add(job)) {
                JobService service = (JobService) Robolectric.buildService(
                        Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
                service.onStartJob(parameters(job));
                started.add(service);
            }
        }
        return started;
    }

    /** Runs jobs as they are scheduled until each of them has finished. */
    public static boolean runJobsToEnd() throws Exception {
        List<JobService> running = new ArrayList<>();
        return runUntil(() -> {
            try {
                running.addAll(runJobs());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return running.stream().allMatch(service -> shadowOf(service).getIsJobFinished());
        });
    }

    /** JobParameters has no public maker: its constructor takes the job id and extras among defaults. */
    private static JobParameters parameters(JobInfo job) throws Exception {
        for (Constructor<?> constructor : JobParameters.class.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean idGiven = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == PersistableBundle.class) {
                    args[i] = job.getExtras();
                } else if (types[i] == int.class) {
                    args[i] = idGiven ? 0 : job.getId();
                    idGiven = true;
                } else if (types[i] == boolean.class) {
                    args[i] = false;
                }
            }
            if (idGiven) {
                return (JobParameters) constructor.newInstance(args);
            }
        }
        throw new IllegalStateException("No JobParameters constructor");
    }

    /**
     * Lets millis pass on screen, running jobs and opening each screen that is started, as the
     * system would; prints each screen as it leaves it, and the last one, and returns that.
     */
    public static Activity follow(Activity screen, long millis) throws Exception {
        for (long passed = 0; passed < millis; passed += STEP_MILLIS) {
            run(STEP_MILLIS);
            runJobs();
            Intent next = shadowOf(screen.getApplication()).getNextStartedActivity();
            if (next != null) {
                System.out.println(screenText(screen));
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }
        System.out.println(screenText(screen));
        return screen;
    }

    /** Starts a program at its launcher screen with the site serving bbs.data, and follows it for 5 s. */
    public static void start(Class<? extends Activity> launcher) throws Exception {
        HttpServer site = startSite(Paths.get(System.getProperty("bbs.data", "stubs/bbs-site/example")));
        try {
            follow(Robolectric.buildActivity(launcher).setup().get(), 5000);
        } finally {
            site.stop(0);
        }
    }

    /** The texts that screen shows, one a line, under its name. */
    public static String screenText(Activity screen) {
        StringBuilder text = new StringBuilder("== " + screen.getClass().getSimpleName() + " ==\n");
        collectTexts(screen.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
