/*
 * Shows a one-day agenda for the day held in cour_date, using a yadview DayView inside a
 * ViewSwitcher. onResume rebuilds the view factory, selects the day and starts the event loader
 * thread, and onPause stops that thread. Swiping or choosing a date in the dialog changes
 * cour_date, refreshes the date label and reloads the events in the current DayView. The menu
 * leads home, to the date picker or to the appointment list.
 */
package fr.syverio.amicare_s;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.code.yadview.DayView;
import com.google.code.yadview.EventResource;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tools.AgdDayViewFactory;
import tools.AgdMockEventResource;
import tools.Misc;
import tools.OnSwipeTouchListener;

// Vue AGENDA proprement dite (avec Agenda Day View)

public class AgendaActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
	private AgdDayViewFactory mViewFactory;
	/**
	 * The event source passed to every new AgdDayViewFactory. It is built once per activity
	 * instance.
	 */
	private EventResource mEventResource = new AgdMockEventResource(this);
	private DatePickerDialog dp_dialog;
	/**
	 * The shown day in epoch milliseconds. It starts at the current time and survives pause and
	 * resume of this instance.
	 */
	private long cour_date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agenda);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		cour_date = new Date().getTime();
	}

	private void affiche_date()
	{
		try {
			SimpleDateFormat df1 = new SimpleDateFormat("MM/dd/yyyy", Locale.FRANCE);
			Date ldate = new Date(cour_date);

			// The date is first formatted as MM/dd/yyyy, and that text goes to Misc.format_date_1
			// to build the label. Any failure is only logged, and the label keeps its old text.
			String s_date = df1.format(ldate.getTime());
			String s_date_aff = Misc.format_date_1(s_date);

			TextView tv_date = (TextView) findViewById(R.id.rs_date_curr);
			tv_date.setText(s_date_aff);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		affiche_date();

		affiche_cal(cour_date);

		mViewFactory.getEventLoader().startBackgroundThread();
	}

	private void affiche_cal(long date)
	{
		ViewSwitcher scal = (ViewSwitcher) findViewById(R.id.view_switcher);
		// Each call builds a new factory and replaces mViewFactory. The switcher is cleared before
		// setFactory, which then creates the views; the current one is cast to DayView.
		mViewFactory = new AgdDayViewFactory(scal, mEventResource, this);
		scal.removeAllViews();
		scal.setFactory(mViewFactory);
		DayView day_view = (DayView) scal.getCurrentView();
		Time time = new Time();
		time.set(date);
		day_view.setSelected(time, false, false);

		// Clearing the cache before reloading makes the view fetch events again for the newly
		// selected day.
		day_view.clearCachedEvents();
		day_view.reloadEvents();

		// Views rebuilt by a later resume get the swipe listener again here.
		day_view.setOnTouchListener(swipe);
	}

	private final OnSwipeTouchListener swipe = new OnSwipeTouchListener(getBaseContext())
	{
		// Moves back one day. Calendar.add rolls across months and years, so a swipe on the first
		// of a month lands on the last day of the previous month.
		public void onSwipeRight() {
			Date date1 = new Date(cour_date);
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date1);

			cal1.add(Calendar.DAY_OF_MONTH, -1);
			cour_date = cal1.getTime().getTime();
			affiche_date();
			ViewSwitcher scal = (ViewSwitcher) findViewById(R.id.view_switcher);
			DayView day_view = (DayView) scal.getCurrentView();
			Time time = new Time();
			time.set(cour_date);
			day_view.setSelected(time, false, false);

			day_view.clearCachedEvents();
			day_view.reloadEvents();
		}
		// Moves forward one day, with the same rollover.
		public void onSwipeLeft() {
			Date date1 = new Date(cour_date);
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date1);

			cal1.add(Calendar.DAY_OF_MONTH, 1);
			cour_date = cal1.getTime().getTime();
			affiche_date();
			ViewSwitcher scal = (ViewSwitcher) findViewById(R.id.view_switcher);
			DayView day_view = (DayView) scal.getCurrentView();
			Time time = new Time();
			time.set(cour_date);
			day_view.setSelected(time, false, false);

			day_view.clearCachedEvents();
			day_view.reloadEvents();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Needs the mViewFactory set by affiche_cal during onResume.
		mViewFactory.getEventLoader().stopBackgroundThread();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_agenda, menu);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Back only closes this screen, both here and in onKeyDown.
		finish();
	}

	// traiter la touche BACK manuellement
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_accueil) {
			Intent i_home = new Intent(Intent.ACTION_MAIN);
			i_home.setClass(AgendaActivity.this, MainActivity.class);
			// CLEAR_TOP brings back a MainActivity already in the task and drops the activities
			// above it.
			i_home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i_home);
			finish();
			return true;
		}
		else
		if (id == R.id.menu_calendar) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(cour_date);
			// The dialog takes a zero-based month like Calendar.MONTH, so it opens on cour_date.
			dp_dialog = new DatePickerDialog(this, R.style.DPDialogTheme, this
					, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			dp_dialog.show();
			return true;
		}
		else
		if (id == R.id.menu_liste_rdv) {
			startActivity(new Intent(this, ListeRDVActivity.class));
			return true;
		}
		else
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		// Any other menu item also closes the activity before the default handling runs.
		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// This Date constructor counts years from 1900 and months from zero, so the chosen year is
		// reduced by 1900 and the month passes unchanged. The result is local midnight of that
		// day.
		cour_date = new Date(year - 1900, month, dayOfMonth).getTime();
		affiche_date();
		ViewSwitcher scal = (ViewSwitcher) findViewById(R.id.view_switcher);
		DayView day_view = (DayView) scal.getCurrentView();
		Time time = new Time();
		time.set(cour_date);
		day_view.setSelected(time, false, false);

		day_view.clearCachedEvents();
		day_view.reloadEvents();
	}
}
