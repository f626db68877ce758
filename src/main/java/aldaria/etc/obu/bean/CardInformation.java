/*
 * A Parcelable card-information object with no fields: writeToParcel writes nothing and the Parcel
 * constructor reads nothing, so an instance carries no data across a parcel.
 */
package aldaria.etc.obu.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Card information passed between components as a Parcelable.
 */
public class CardInformation implements Parcelable {

	public static final Parcelable.Creator CREATOR = new CardInformationCreator();

	public CardInformation() {
	}

	CardInformation(Parcel parcel) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
