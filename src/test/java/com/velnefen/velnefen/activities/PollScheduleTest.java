/*
 * Checks how a saved Query computes its next run and whether it is due, then follows a changed
 * polling setting through to the alarm. MainService schedules an alarm for the query's next slot.
 * Firing that alarm starts the service in the foreground, runs the query against the stub API
 * server and stops the foreground state. The stub server used by the alarm test is stopped after
 * each test.
 */
package com.velnefen.velnefen.activities;

import api.parser.RemoteSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.cache.model.Geocache;
import app.cache.model.Query;

import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.dialogs.SignInTest;
import com.velnefen.velnefen.fragments.AppDriver;
import com.velnefen.velnefen.fragments.QueryTest;

import java.time.Instant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/** Scheduled polling of saved queries: the schedule rules and the alarm that makes MainService run due queries. */
@RunWith(RobolectricTestRunner.class)
public class PollScheduleTest {

    /**
     * Turns an "HH:mm" string into epoch milliseconds on one fixed UTC day, so all times in a test
     * share that day; any other format makes Instant.parse throw.
     */
    private static long at(String utc) {
        return Instant.parse("2026-03-02T" + utc + ":00Z").toEpochMilli();
    }

    @After
    public void stopServer() {
        stubs.server.ApiServer.stop();
    }

    @Test
    public void scheduleFollowsIntervalSlots() {
        Query query = new Query();
        // A new query has no interval: its next run time is 0 and it is never due.
        assertEquals(0, query.nextRunTime(at("10:00")));
        assertFalse(query.isDue(at("10:00")));

        query.setRunInterval(90);
        query.setRunDate(at("10:20"));
        assertEquals(at("13:00"), query.nextRunTime(at("12:00")));

        query.setRunInterval(60);
        query.setRunDate(at("09:00"));
        // With a 60-minute interval and a 09:00 run, both 10:00 and 10:58 give 11:00, so a slot
        // equal to the current time is not returned as the next one.
        assertEquals(at("11:00"), query.nextRunTime(at("10:58")));
        assertEquals(at("11:00"), query.nextRunTime(at("10:00")));
        // At 10:58 the 11:00 slot is two minutes away, inside the early window described below.
        assertTrue(query.isDue(at("10:58")));
        // Up to five minutes early counts as due
        query.setRunDate(at("10:00"));
        assertTrue(query.isDue(at("10:55")));
        // Five minutes after a run the next hourly slot is not yet due
        assertFalse(query.isDue(at("10:05")));
    }

    /**
     * Finds the alarm whose PendingIntent carries the extra action "pollalarm"; it returns null
     * while none is scheduled, which lets waitFor poll on it.
     */
    private static ShadowAlarmManager.ScheduledAlarm pollAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "pollalarm".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("action"))) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void alarmStartsTheServiceThatRunsDueQueries() throws Exception {
        MainApplication app = RemoteSyncTest.serve();
        QueryTest.launchSignedIn();

        Query query = new Query();
        query.setName("Hourly");
        query.setSearchType(Query.SearchType.CacheCodes);
        query.setCacheCodes("GC1A004");
        query.setRunInterval(60);
        query.save(app.getDatabase());
        // The "poll_changed" action makes the service reschedule; runStartedServices runs the
        // queued start so the alarm gets set.
        app.startService(new Intent(app, MainService.class).putExtra("action", "poll_changed"));
        HostApplication.runStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(AppDriver.waitFor(() -> pollAlarm(alarms) != null));
        ShadowAlarmManager.ScheduledAlarm alarm = pollAlarm(alarms);
        // The alarm must be set exactly at the query's next slot as computed for the current time.
        assertEquals(query.nextRunTime(System.currentTimeMillis()), alarm.getTriggerAtMs());

        // The alarm goes off: on API 26+ it may only start the service in the foreground
        ShadowPendingIntent pending = shadowOf(alarm.operation);
        assertTrue(pending.isForegroundService());
        Intent fired = pending.getSavedIntent();
        // The saved intent is delivered straight to the service, standing in for the system firing
        // the alarm.
        HostApplication.service.withIntent(fired).startCommand(0, 1000);
        assertNotNull(shadowOf(HostApplication.service.get()).getLastForegroundNotification());
        SignInTest.waitForQueries();
        assertNotNull(SignInTest.events(), Geocache.findByGcCode(app.getDatabase(), "GC1A004"));
        // The stored run date is set once the query has run, and the service must have left the
        // foreground when done.
        assertTrue(Query.loadAll(app.getDatabase()).get(0).getRunDate() > 0);
        assertTrue(shadowOf(HostApplication.service.get()).isForegroundStopped());
    }
}
