package dorlavo.solomo.qinmi.watch.remind;

parcelable WatchRemindModel;
