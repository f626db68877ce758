/*
 * Rebuilds CardInformation objects from a Parcel for Android's Parcelable mechanism. Both
 * interface methods hand off to typed helpers: one calls the Parcel constructor and the other
 * allocates a CardInformation array.
 */
package aldaria.etc.obu.bean;

import android.os.Parcel;
import android.os.Parcelable;

class CardInformationCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return createCardInformation(source);
	}

	public CardInformation createCardInformation(Parcel parcel) {
		return new CardInformation(parcel);
	}
	 
	public CardInformation[] newCardInformationArray(int size) {
		return new CardInformation[size];
	}

	@Override
	public Object[] newArray(int size) {
		return newCardInformationArray(size);
	}

}
