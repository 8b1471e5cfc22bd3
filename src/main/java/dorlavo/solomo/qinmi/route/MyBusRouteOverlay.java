/*
 * Draws one bus path on an AMap map through the library's BusRouteOverlay, supplying the project's
 * own start, end, bus and walk icons, one shared green for bus and walk lines, and a line width
 * that scales with screen density. The constructor keeps the context only to read display metrics
 * for that width. The three getters expose the station, start and end markers held by the base
 * overlay.
 */
package dorlavo.solomo.qinmi.route;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.overlay.BusRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;

import dorlavo.solomo.qinmi.R;

import java.util.List;

/**
 * 用于显示公交路线的类，修改了高德默认的图标、颜色和线宽
 */

public class MyBusRouteOverlay extends BusRouteOverlay {
    private Context mContext;

    /**
     * 通过此构造函数创建公交路线图层。
     * @param context 当前activity。
     * @param amap 地图对应的AMap。
     * @param busPath 路线的某一个方案。
     * @param start 路线起点。
     * @param end 路线终点。
     */
    public MyBusRouteOverlay(Context context, AMap amap, BusPath busPath,
                             LatLonPoint start, LatLonPoint end) {
        super(context, amap, busPath, start, end);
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
    protected float getBuslineWidth() {
        // 5 density-independent units converted to pixels, e.g. 10 px at density 2.0.
        float width = 5f;
        DisplayMetrics  dm = mContext.getResources().getDisplayMetrics();
        return width * dm.density;
    }

    @Override
    protected int getWalkColor() {
        // Same colour as getBusColor, so walk and bus legs differ only by icon, not by line
        // colour.
        return Color.parseColor("#23a128");
    }

    @Override
    protected BitmapDescriptor getBusBitmapDescriptor() {
        BitmapDescriptorFactory bdf = new BitmapDescriptorFactory();
        return bdf.fromResource(R.drawable.route_bus);
    }

    @Override
    protected BitmapDescriptor getWalkBitmapDescriptor() {
        BitmapDescriptorFactory bdf = new BitmapDescriptorFactory();
        return bdf.fromResource(R.drawable.route_bus_walk);
    }

    @Override
    protected int getBusColor() {
        return Color.parseColor("#23a128");
    }

    /**
     * Returns the base overlay's own list reference, so changes to it affect the overlay's
     * markers.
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
