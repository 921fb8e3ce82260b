package co.zentedor.android.fragment;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomSupportMapFragment extends SupportMapFragment {
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, which keeps the map display-only: no gestures and no zoom buttons.
        this.getMap().getUiSettings().setAllGesturesEnabled(false);
        this.getMap().getUiSettings().setZoomControlsEnabled(false);
    }
}
