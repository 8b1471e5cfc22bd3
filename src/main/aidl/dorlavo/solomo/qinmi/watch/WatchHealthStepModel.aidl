package dorlavo.solomo.qinmi.watch;

parcelable WatchHealthStepModel;
