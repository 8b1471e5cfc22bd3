package dorlavo.solomo.qinmi.account;

parcelable Imsg;
