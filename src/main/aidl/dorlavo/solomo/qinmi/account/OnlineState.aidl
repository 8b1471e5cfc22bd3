package dorlavo.solomo.qinmi.account;

parcelable OnlineState;
