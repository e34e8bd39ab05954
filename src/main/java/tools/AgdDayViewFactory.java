/*
 * Builds the calendar day views and reacts to the events they publish. makeView creates each
 * DayView and registers this factory on its event bus, so the two @Subscribe handlers receive that
 * view's events. Selecting an app appointment opens its detail screen from locally stored
 * appointment data. A date request moves the switcher to that date, animating in a direction that
 * depends on whether the date is before or after the visible range.
 */
package tools;

import android.app.Activity;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import com.google.code.yadview.DayView;
import com.google.code.yadview.DayViewRenderer;
import com.google.code.yadview.EventRenderer;
import com.google.code.yadview.EventResource;
import com.google.code.yadview.events.ShowDateInDayViewEvent;
import com.google.code.yadview.events.ViewEventEvent;
import com.google.code.yadview.impl.DefaultDayViewFactory;
import com.google.common.eventbus.Subscribe;

import fr.syverio.amicare_s.DetailsRDVActivity;
import fr.syverio.amicare_s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgdDayViewFactory extends DefaultDayViewFactory {

    private Animation mInAnimationForward;
    private Animation mOutAnimationForward;
    private Animation mInAnimationBackward;
    private Animation mOutAnimationBackward;
    private Activity mActivity;

	public AgdDayViewFactory(ViewSwitcher viewSwitcher, EventResource loader, Activity a) {
		super(a, viewSwitcher, loader, "yadview_harness.prefs", new AgdAlternateEventRenderer.AlternateRendererDayViewResources(a));
		mActivity = a;
		// goTo picks the forward or backward pair according to the direction of the jump.
		mInAnimationForward = AnimationUtils.loadAnimation(a, R.anim.slide_left_in);
        mOutAnimationForward = AnimationUtils.loadAnimation(a, R.anim.slide_left_out);
        mInAnimationBackward = AnimationUtils.loadAnimation(a, R.anim.slide_right_in);
        mOutAnimationBackward = AnimationUtils.loadAnimation(a, R.anim.slide_right_out);
		 
	}

	@Override
	  public View makeView() {
	    DayView view = new DayView(getContext(), getViewSwitcher(), 1, getEventLoader(), getResources(), this);
	    view.setLayoutParams(new ViewSwitcher.LayoutParams(ViewSwitcher.LayoutParams.MATCH_PARENT,ViewSwitcher.LayoutParams.MATCH_PARENT));
	    // This registration is what routes this view's events to the @Subscribe handlers below.
	    view.getEventBus().register(this);
	    // Lets the activity show its context menu when the view is long-pressed.
	    mActivity.registerForContextMenu(view);
	    return view;
	  }
	
	@Override
	  public EventRenderer buildEventRenderer() {
	    return new AgdAlternateEventRenderer(getContext(), getResources(), this);
	  }

	@Override
	public DayViewRenderer buildDayViewRenderer() {
		return new AgdAlternateDayViewRenderer(getResources());
	}
	
	@Subscribe
	public void handleShowDateEvent(ViewEventEvent event) {
		// Only events flagged isAmicare are looked up; all other events are ignored.
		if(event != null && event.getEvent() != null && event.getEvent().isAmicare()) {
			JSONArray jsonarray;
			try {
				// Reads rdv_med.json through Data.lire and scans rdv_conf for the first entry
				// whose rvc_ser equals the event id. That entry is passed whole, as JSON text, in
				// the "rdv" extra. A JSON error, such as a missing field, is printed and no screen
				// opens.
				jsonarray = new JSONObject(Data.lire("rdv_med.json", mActivity)).getJSONArray("rdv_conf");
				if(jsonarray.length() > 0) {

					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jsonobject = jsonarray.getJSONObject(i);
						if(jsonobject.getInt("rvc_ser") == event.getEvent().getId()) {
							Intent intent = new Intent(mActivity, DetailsRDVActivity.class);
							intent.putExtra("rdv", jsonobject.toString());
							mActivity.startActivity(intent);
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Subscribe
	public void handleShowDateEvent(ShowDateInDayViewEvent event) {
		goTo(event.getSelectedTime(), event.getSelectedTime());
	}
	
	private void goTo(Time dayDate, Time timeDate) {
		
		if (getViewSwitcher() == null) {
			return;
		}		

		DayView currentView = (DayView) getViewSwitcher().getCurrentView();
		
		// Zero means timeDate is already visible, so only the selection moves. A positive value
		// means the date lies after the visible range and uses the forward animation; a negative
		// value means it lies before and uses the backward one.
		int jumpToBounds = currentView.compareToVisibleTimeRange(timeDate);

		if (jumpToBounds == 0) {
			currentView.setSelected(timeDate, false, false);
		} else {
			if (jumpToBounds > 0) {
				getViewSwitcher().setInAnimation(mInAnimationForward);
			    getViewSwitcher().setOutAnimation(mOutAnimationForward);
			} else {
			 	getViewSwitcher().setInAnimation(mInAnimationBackward);
				getViewSwitcher().setOutAnimation(mOutAnimationBackward);
			}
			
			// The hidden view gets the new date and reloads its events before showNext swaps it
			// in, so it appears already filled.
			DayView nextView = (DayView) getViewSwitcher().getNextView();
			
			nextView.setSelected(timeDate, false, false);
			nextView.reloadEvents();

			getViewSwitcher().showNext();
			nextView.requestFocus();
			nextView.updateTitle();
			nextView.restartCurrentTimeUpdates();
		}
	}

}
