/*
 * Draws one driving path on an AMap map through the library's DrivingRouteOverlay, with the
 * project's own start, end and drive icons, one green line colour and a density-scaled width. The
 * context is kept only for the width, and the getters expose the base overlay's station, start and
 * end markers.
 */
package dorlavo.solomo.qinmi.route;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

import dorlavo.solomo.qinmi.R;

import java.util.List;

/**
 * 用于显示驾车路线的类，修改了高德默认的图标、颜色和线宽
 */

public class MyDriveRouteOverlay extends DrivingRouteOverlay {
    private Context mContext;

    public MyDriveRouteOverlay(Context context, AMap aMap, DrivePath drivePath, LatLonPoint start, LatLonPoint end) {
        super(context, aMap, drivePath, start, end);
        this.mContext = context;
    }

    @Override
    protected BitmapDescriptor getEndBitmapDescriptor() {
        BitmapDescriptorFactory bdf = new BitmapDescriptorFactory();
        return bdf.fromResource(R.drawable.route_final_new);
    }

    @Override
    protected BitmapDescriptor getStartBitmapDescriptor() {
        BitmapDescriptorFactory bdf = new BitmapDescriptorFactory();
        return bdf.fromResource(R.drawable.route_trans);
    }

    @Override
    protected BitmapDescriptor getDriveBitmapDescriptor() {
        BitmapDescriptorFactory bdf = new BitmapDescriptorFactory();
        return bdf.fromResource(R.drawable.route_drive);
    }

    @Override
    protected float getBuslineWidth() {
        // 5 density-independent units in pixels, e.g. 15 px at density 3.0.
        float width = 5f;
        DisplayMetrics  dm = mContext.getResources().getDisplayMetrics();
        return width * dm.density;
    }

    @Override
    protected int getDriveColor() {
        return Color.parseColor("#23a128");
    }

    /**
     * Hands out the inherited marker list itself, so callers share it with the overlay.
     */
    public List<Marker> getAllMarkers() {
        return stationMarkers;
    }

    public Marker getStartMarker(){
        return startMarker;
    }

    public Marker getEndMarker(){
        return endMarker;
    }
}
