package dorlavo.solomo.qinmi.chat;

parcelable ChatMessage;
