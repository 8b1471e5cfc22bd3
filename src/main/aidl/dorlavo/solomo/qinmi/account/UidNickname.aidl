package dorlavo.solomo.qinmi.account;

parcelable UidNickname;
