package co.zentedor.android.fragment;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomSupportMapFragment extends SupportMapFragment {
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, which keeps the map display-only: no gestures and no zoom buttons.
        // There is no map while the mapping services are missing or out of date.
        if (this.getMap() == null) return;
        this.getMap().getUiSettings().setAllGesturesEnabled(false);
        this.getMap().getUiSettings().setZoomControlsEnabled(false);
    }
}
