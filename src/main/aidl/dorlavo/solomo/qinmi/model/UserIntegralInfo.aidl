package dorlavo.solomo.qinmi.model;

parcelable UserIntegralInfo;
