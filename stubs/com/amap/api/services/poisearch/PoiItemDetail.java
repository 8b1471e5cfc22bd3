// Stand-in for the AMap search SDK's PoiItemDetail: the stand-in looks up no place details, so none is ever made.
package com.amap.api.services.poisearch;

public abstract class PoiItemDetail {
}
