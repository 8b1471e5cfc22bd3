package dorlavo.solomo.qinmi.watch.alarm;

parcelable WatchSleepInfo;
