package dorlavo.solomo.qinmi.account;

parcelable User;
