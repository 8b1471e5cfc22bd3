package dorlavo.solomo.qinmi.account;

parcelable Telphone;
