/*
 * Builds a navigation bar whose back, more and playing buttons are switched on per instance by
 * boolean attributes on the fragment's layout tag. onInflate reads the three flags, then
 * onCreateView inflates the bar, makes each enabled button visible and wires its click: back
 * finishes the host activity, more opens StoryDetailActivity and playing opens PlayerActivity. A
 * button whose flag is false is left as the layout defines it and gets no listener.
 */
package com.alranix.quqistory;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltavia.quqistory.R;

public class NavigatorFragment extends Fragment {

	boolean mShowBackButton;
	boolean mShowMoreButton;
	boolean mShowPlayingButton;
		
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them, which
	 * is why settings come from layout attributes rather than constructor arguments.
	 */
	public NavigatorFragment() {

	}

	/**
	 * Called only when the fragment is declared in a layout file; a NavigatorFragment added from
	 * code keeps all three flags false and enables no buttons.
	 */
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
	    super.onInflate(activity, attrs, savedInstanceState);
	    
	    TypedArray quqiAttrs= activity.obtainStyledAttributes(attrs, R.styleable.com_alranix_quqistory_NavigatorFragment);
	    // attribute indices: back, more, playing
	    mShowBackButton = quqiAttrs.getBoolean(0, false);
	    mShowMoreButton = quqiAttrs.getBoolean(1, false);
	    mShowPlayingButton = quqiAttrs.getBoolean(2, false);
	    // The typed array must be recycled once it has been read, and all three values are already
	    // copied into the fields by this point.
	    quqiAttrs.recycle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
								R.layout.fragment_navigator, 
								container, false);
		
		if (mShowBackButton) {
			View back = view.findViewById(R.id.back);
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().finish();
				}

			});
		}
		
		if (mShowMoreButton) {
			View more = view.findViewById(R.id.more);
			more.setVisibility(View.VISIBLE);
			more.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), StoryDetailActivity.class);
					startActivity(i);
				}
			});	
		}
		
		if (mShowPlayingButton) {
			View playing = view.findViewById(R.id.playing);
			playing.setVisibility(View.VISIBLE);
			playing.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlayerActivity.class);
					startActivity(i);
				}
			});	
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
