/*
 * Picks one point of interest from a search result list by taking the first two characters of each
 * candidate's type description and checking them against fixed category lists, which the
 * constructor fills once. poiSelect walks the first three items and returns the first whose prefix
 * is not in a four-entry reject list, falling back to the first item. poiSelect2 ranks prefixes in
 * three tiers and moves to a later item only when the earlier one sits in a lower tier. Neither
 * method reads past index 2; an empty list yields null, and a null list or a null type description
 * throws NullPointerException.
 */
package dorlavo.solomo.qinmi.utils;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiHelper {

    /**
     * Top tier: poiSelect2 returns an item whose prefix is here as soon as it reaches it.
     */
    private ArrayList<String> mPoiFirstList;
    /**
     * Middle tier: poiSelect2 moves past such an item when a later item is top tier, otherwise it
     * keeps an earlier pick.
     */
    private ArrayList<String> mPoiSecondList;
    /**
     * Lowest tier: poiSelect2 moves past such an item, so with two items and the first one here it
     * returns the second unchecked.
     */
    private ArrayList<String> mPoiDeltList;

    /**
     * Reject list read only by poiSelect; it shares 公共 and 生活 with mPoiDeltList, and 道路 and 医疗
     * with mPoiSecondList.
     */
    private ArrayList<String> mNewPoiDelList;

    public PoiHelper() {
        initPoiList();
    }

    /**
     * The lists are only read after this, so one helper serves repeated calls, and editing these
     * strings changes which item both methods pick.
     */
    private void initPoiList() {
        mPoiFirstList = new ArrayList<String>();
        mPoiSecondList = new ArrayList<String>();
        
        mPoiDeltList = new ArrayList<String>();
        
        mNewPoiDelList = new ArrayList<String>();

        mPoiDeltList.add("公共");
        mPoiDeltList.add("生活");
        mPoiDeltList.add("摩托");

        mPoiSecondList.add("医疗");
        mPoiSecondList.add("道路");
        mPoiSecondList.add("金融");
        mPoiSecondList.add("汽车");
        mPoiSecondList.add("地名");

        mPoiFirstList.add("风景");
        mPoiFirstList.add("公司");
        mPoiFirstList.add("商务");
        mPoiFirstList.add("交通");
        mPoiFirstList.add("住宿");
        mPoiFirstList.add("体育");
        mPoiFirstList.add("餐饮");
        mPoiFirstList.add("购物");
        mPoiFirstList.add("科教");
        mPoiFirstList.add("政府");
        
        mNewPoiDelList.add("公共");
        mNewPoiDelList.add("道路");
        mNewPoiDelList.add("生活");
        mNewPoiDelList.add("医疗");
    }
    
    /**
     * 名称全部剔除：公共、生活、道路、医疗
     */
    public PoiItem poiSelect(List<PoiItem> poiItemList) {
        PoiItem poiItem = null;

        if (poiItemList.size() == 0) {

            poiItem = null;

        } else if (poiItemList.size() == 1) {

            poiItem = poiItemList.get(0);

        } else if (poiItemList.size() == 2) {
            poiItem = poiItemList.get(0);

            String poiType = poiItem.getTypeDes();
            // Only two characters are compared because every list entry is two characters long; a
            // shorter description is kept whole and can match no entry.
            if (poiType.length() > 2) {
                poiType = poiType.substring(0, 2);
            }
            
            // 第一个
            if (mNewPoiDelList.contains(poiType)) {

                poiItem = poiItemList.get(1);

                poiType = poiItem.getTypeDes();
                if (poiType.length() > 2) {
                    poiType = poiType.substring(0, 2);
                }

                // 第二个
                if (mNewPoiDelList.contains(poiType)) {

                    // Both items are rejected, so the method falls back to the first instead of
                    // returning null.
                    poiItem = poiItemList.get(0);

                }

            }
        } else {
            // With three or more items only indices 0 to 2 are examined; for example, prefixes 生活,
            // 道路, 餐饮 reject the first two and return item 2.
            poiItem = poiItemList.get(0);
            
            String poiType = poiItem.getTypeDes();
            if (poiType.length() > 2) {
                poiType = poiType.substring(0, 2);
            }

            // 第一个
            if (mNewPoiDelList.contains(poiType)) {

                poiItem = poiItemList.get(1);

                poiType = poiItem.getTypeDes();
                if (poiType.length() > 2) {
                    poiType = poiType.substring(0, 2);
                }

                // 第二个
                if (mNewPoiDelList.contains(poiType)) {

                    poiItem = poiItemList.get(2);

                    poiType = poiItem.getTypeDes();
                    if (poiType.length() > 2) {
                        poiType = poiType.substring(0, 2);
                    }

                    // 第三个
                    if (mNewPoiDelList.contains(poiType)) {

                        // All three are rejected, so the first item is returned.
                        poiItem = poiItemList.get(0);
                    }

                }

            }
        }

        return poiItem;

    }

    public PoiItem poiSelect2(List<PoiItem> poiItemList) {
        PoiItem poiItem = null;

        if (poiItemList.size() == 0) {

            poiItem = null;

        } else if (poiItemList.size() == 1) {

            poiItem = poiItemList.get(0);

        } else if (poiItemList.size() == 2) {

            // With two items, a top-tier first item wins, a middle-tier one yields only to a
            // top-tier second, a lowest-tier one always yields to the second, and a first item in
            // no list falls through and is returned at the end.
            poiItem = poiItemList.get(0);

            String poiType = poiItem.getTypeDes();
            if (poiType.length() > 2) {
                poiType = poiType.substring(0, 2);
            }

            // 第一个
            if (mPoiFirstList.contains(poiType)) {
                return poiItem;
            }
            // 第二个
            else if (mPoiSecondList.contains(poiType)) {

                poiItem = poiItemList.get(1);

                poiType = poiItem.getTypeDes();
                if (poiType.length() > 2) {
                    poiType = poiType.substring(0, 2);
                }

                // 第一个
                if (mPoiFirstList.contains(poiType)) {

                    return poiItem;

                } else {

                    return poiItemList.get(0);

                }

            } else if (mPoiDeltList.contains(poiType)) {

                // The second item is returned without its prefix being checked.
                poiItem = poiItemList.get(1);

                return poiItem;
            }

        } else {

            // For example, prefixes 生活, 医疗, 餐饮 go lowest, middle, then top tier and return item 2,
            // while 生活, 医疗, 地名 return item 1 because the third item is not top tier.
            poiItem = poiItemList.get(0);

            String poiType = poiItem.getTypeDes();
            if (poiType.length() > 2) {
                poiType = poiType.substring(0, 2);
            }

            // 第一个
            if (mPoiFirstList.contains(poiType)) {
                return poiItem;
            }
            // 第二个
            else if (mPoiSecondList.contains(poiType)) {

                poiItem = poiItemList.get(1);

                poiType = poiItem.getTypeDes();
                if (poiType.length() > 2) {
                    poiType = poiType.substring(0, 2);
                }

                // 第一个
                if (mPoiFirstList.contains(poiType)) {

                    return poiItem;

                } else {

					// 第二个
					if (mPoiSecondList.contains(poiType)) {

						// The first two items are both middle tier, so the third is taken only if
						// it is top tier, otherwise the first item.
						poiItem = poiItemList.get(2);

						poiType = poiItem.getTypeDes();
						if (poiType.length() > 2) {
							poiType = poiType.substring(0, 2);
						}
						if (mPoiFirstList.contains(poiType)) {
							// 第一个
							return poiItem;
						} else {
							 return poiItemList.get(0);
						}

					} else {

						// Middle tier followed by lowest tier: the third item is taken only if it
						// is top tier, otherwise the first.
						if (mPoiDeltList.contains(poiType)) {
							// 第二个

							if (poiItemList.size() == 2) {
								poiItem = poiItemList.get(0);
							} else {
								poiItem = poiItemList.get(2);

								poiType = poiItem.getTypeDes();
								if (poiType.length() > 2) {
									poiType = poiType.substring(0, 2);
								}

								if (mPoiFirstList.contains(poiType)) {
									// 第一个
									return poiItem;
								} else {
									return poiItemList.get(0);
								}
							}
						}

					}

                }

            }
            // 第二个
            else if (mPoiDeltList.contains(poiType)) {

                poiItem = poiItemList.get(1);

                poiType = poiItem.getTypeDes();
                if (poiType.length() > 2) {
                    poiType = poiType.substring(0, 2);
                }

                // 第一个
                if (mPoiFirstList.contains(poiType)) {

                    return poiItem;

                } else {
                    // 第二个
                    if (mPoiSecondList.contains(poiType)) {

                        // Lowest tier followed by middle tier: the third is taken only if it is
                        // top tier, otherwise the second item, not the first, is returned.
                        poiItem = poiItemList.get(2);

                        poiType = poiItem.getTypeDes();
                        if (poiType.length() > 2) {
                            poiType = poiType.substring(0, 2);
                        }
                        if (mPoiFirstList.contains(poiType)) {
                            // 第一个
                            return poiItem;
                        } else {
                            return poiItemList.get(1);
                        }

                    } else {
                        // 第三个
                        if (mPoiDeltList.contains(poiType)) {

                            // Two lowest-tier items in a row: the third is returned without its
                            // prefix being checked.
                            poiItem = poiItemList.get(2);

                            return poiItem;

                        }

                    }

                }

            }

            // Reached when the first item's prefix is in no list, or when a lower-tier first item
            // is followed by a second whose prefix is in no list; the first item is returned.
            return poiItemList.get(0);
        }
        // Only the empty, single-item and two-item paths end here.
        return poiItem;
    }
}
