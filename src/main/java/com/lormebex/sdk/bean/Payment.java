/*
 * Describes one payment method by its numeric id and maps that id to an entry button view id, a
 * title string and a registered Fragment class. The whole object moves between Android components
 * as a Parcelable. Button and title lookups are switch statements over the PAY_ID constants,
 * resolving resource names through ResUtil with the supplied Context. Support checks read a static
 * SparseArray shared by all instances, except for Google Play, which asks Utils.hasGP. A Payment
 * can nest two fallback payments, which are written and read recursively in the parcel.
 */
package com.lormebex.sdk.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;

public class Payment implements Parcelable {
    /**
     * Selects the branch in every lookup below, so it should be one of the PAY_ID constants.
     */
    public int id;
    public String currency;

    /**
     * Carried next to id and copied verbatim into the parcel; nothing in this class reads them.
     */
    public String epMerchant;
    public String epSecret;

    public String gpKey;

    public String paypalId;

    /**
     * Either may be null. When set, each is itself a full Payment with its own alternatives, so
     * parceling recurses down the chain.
     */
    public Payment alternativePayment;
    public Payment secondaryAlternativePayment;

    /**
     * Only the exact value matters to the switches. The larger ids share leading digits within a
     * group, for example 1024001 to 1024006, but nothing here relies on that grouping.
     */
    public static final int PAY_ID_12CALL = 1;
    public static final int PAY_ID_TRUEMONEY = 2;
    public static final int PAY_ID_MOL = 3;
    public static final int PAY_ID_ZEST = 4;

    public static final int PAY_ID_MYCARD_CARD = 1004001;
    public static final int PAY_ID_MYCARD_MEMBER = 1004002;
    public static final int PAY_ID_MYCARD_BILLING = 1004003;

    public static final int PAY_ID_PAYPAL = 1002000;
    public static final int PAY_ID_GP = 1003000;

    public static final int PAY_ID_MOLPOINT_WALLET = 1005001;
    public static final int PAY_ID_MOLPOINT_CARD = 1005002;
    public static final int PAY_ID_RIXTY = 1005003;
    public static final int PAY_ID_NGANLOUNG = 1005005;

    public static final int PAY_ID_EASY2PAY_TH = 1006000;
    public static final int PAY_ID_EASY2PAY_MY = 1007000;

    public static final int PAY_ID_INDOMOG_VOUCHER = 1008001;
    public static final int PAY_ID_INDOMOG_ACCOUNT = 1008002;

    public static final int PAY_ID_YANDEX_MONEY = 1009001;
    public static final int PAY_ID_YANDEX_BANK = 1009002;
    public static final int PAY_ID_YANDEX_CASH = 1009003;

    public static final int PAY_ID_VNPT_VNP = 1010001;
    public static final int PAY_ID_VNPT_VMS = 1010002;
    public static final int PAY_ID_VNPT_FPT = 1010003;
    public static final int PAY_ID_VNPT_VTT = 1010004;
    public static final int PAY_ID_VNPT_MGC = 1010005;
    public static final int PAY_ID_VNPT_ONC = 1010006;
    
    public static final int PAY_ID_BOA = 1018000;
    public static final int PAY_ID_CODA = 1020000;
    
    public static final int PAY_ID_GLOBE = 1019000;

    public static final int PAY_ID_CHERRY = 1021000;
    public static final int PAY_ID_UPAY = 1022000;

    public static final int PAY_ID_BLUE_SMS = 1024001;
    public static final int PAY_ID_BLUE_12CALL = 1024002;
    public static final int PAY_ID_BLUE_TM = 1024003;
    public static final int PAY_ID_BLUE_BANK = 1024004;
    public static final int PAY_ID_BLUE_WALLET = 1024005;
    public static final int PAY_ID_BLUE_DTAC = 1024006;

    /**
     * Static and shared by every Payment, keyed by id. getFragment and isSupport both read it, so
     * an id with no entry has no fragment and is reported unsupported unless it is PAY_ID_GP.
     */
    private static SparseArray<Class<? extends Fragment>> fragments = new SparseArray<Class<? extends Fragment>>();

    /**
     * Returns null when no class is registered for id, since SparseArray.get gives null for a
     * missing key.
     */
    public Class<? extends Fragment> getFragment() {
        return fragments.get(id);
    }

    /**
     * Ids without a case, such as PAY_ID_MYCARD_MEMBER, PAY_ID_MOLPOINT_WALLET or any
     * PAY_ID_BLUE_* value, fall to default and return 0, which is never a valid Android resource
     * id.
     */
    public int getEntranceButton(Context context) {
        switch (id) {
            case Payment.PAY_ID_12CALL:
                return ResUtil.getId(context, "item_12call");
            case Payment.PAY_ID_TRUEMONEY:
                return ResUtil.getId(context, "item_tm");
            case Payment.PAY_ID_MOL:
                return ResUtil.getId(context, "item_mol");
            case Payment.PAY_ID_ZEST:
                return ResUtil.getId(context, "item_zest");
            case Payment.PAY_ID_PAYPAL:
                return ResUtil.getId(context, "item_paypal");
            case Payment.PAY_ID_GP:
                return ResUtil.getId(context, "item_gp");
            case Payment.PAY_ID_MOLPOINT_CARD:
                return ResUtil.getId(context, "item_mol_global");
            case Payment.PAY_ID_MYCARD_CARD:
                return ResUtil.getId(context, "item_mycard");
            case Payment.PAY_ID_RIXTY:
                return ResUtil.getId(context, "item_rixty");
            case Payment.PAY_ID_NGANLOUNG:
                return ResUtil.getId(context, "item_ngan");
            case Payment.PAY_ID_EASY2PAY_TH:
                return ResUtil.getId(context, "item_ep_th");
            case Payment.PAY_ID_EASY2PAY_MY:
                return ResUtil.getId(context, "item_ep_my");
            case Payment.PAY_ID_INDOMOG_VOUCHER:
                return ResUtil.getId(context, "item_indomog");
            case Payment.PAY_ID_YANDEX_MONEY:
                return ResUtil.getId(context, "item_yandex");
            case Payment.PAY_ID_VNPT_VNP:
                return ResUtil.getId(context, "item_vnp");
            case Payment.PAY_ID_VNPT_VMS:
                return ResUtil.getId(context, "item_vms");
            case Payment.PAY_ID_VNPT_FPT:
                return ResUtil.getId(context, "item_fpt");
            case Payment.PAY_ID_VNPT_VTT:
                return ResUtil.getId(context, "item_vtt");
            case Payment.PAY_ID_VNPT_MGC:
                return ResUtil.getId(context, "item_mgc");
            case Payment.PAY_ID_VNPT_ONC:
                return ResUtil.getId(context, "item_onc");
            case Payment.PAY_ID_BOA:
                return ResUtil.getId(context, "item_boa");
            case Payment.PAY_ID_GLOBE:
                return ResUtil.getId(context, "item_globe");
            case Payment.PAY_ID_CODA:
                return ResUtil.getId(context, "item_coda");
            case Payment.PAY_ID_CHERRY:
                return ResUtil.getId(context, "item_cherry");
            case Payment.PAY_ID_UPAY:
                return ResUtil.getId(context, "item_upay");
            default:
                return 0;
        }
    }

    /**
     * Covers more ids than getEntranceButton, including PAY_ID_MOLPOINT_WALLET and the MyCard
     * member and billing ids. Some ids share a string: both Easy2Pay ids give title_easy2pay,
     * PAY_ID_MOLPOINT_CARD reuses title_mol, and PAY_ID_GLOBE and PAY_ID_CODA both give
     * title_coda. An unknown id returns an empty string, not null.
     */
    public String getTitle(Context context) {
        switch (id) {
            case Payment.PAY_ID_12CALL:
                return ResUtil.getString(context, "title_12call");
            case Payment.PAY_ID_TRUEMONEY:
                return ResUtil.getString(context, "title_tm");
            case Payment.PAY_ID_MOL:
                return ResUtil.getString(context, "title_mol");
            case Payment.PAY_ID_ZEST:
                return ResUtil.getString(context, "title_zest");
            case Payment.PAY_ID_PAYPAL:
                return ResUtil.getString(context, "item_paypal");
            case Payment.PAY_ID_GP:
                return ResUtil.getString(context, "title_gp");
            case Payment.PAY_ID_MOLPOINT_WALLET:
                return ResUtil.getString(context, "title_mol_wallet");
            case Payment.PAY_ID_MOLPOINT_CARD:
                return ResUtil.getString(context, "title_mol");
            case Payment.PAY_ID_MYCARD_CARD:
                return ResUtil.getString(context, "title_mycard");
            case Payment.PAY_ID_MYCARD_MEMBER:
                return ResUtil.getString(context, "title_mycard_member");
            case Payment.PAY_ID_MYCARD_BILLING:
                return ResUtil.getString(context, "title_mycard_billing");
            case Payment.PAY_ID_RIXTY:
                return ResUtil.getString(context, "title_rixty");
            case Payment.PAY_ID_NGANLOUNG:
                return ResUtil.getString(context, "title_ngan");
            case Payment.PAY_ID_EASY2PAY_TH:
                return ResUtil.getString(context, "title_easy2pay");
            case Payment.PAY_ID_EASY2PAY_MY:
                return ResUtil.getString(context, "title_easy2pay");
            case Payment.PAY_ID_INDOMOG_VOUCHER:
                return ResUtil.getString(context, "title_indomog_voucher");
            case Payment.PAY_ID_INDOMOG_ACCOUNT:
                return ResUtil.getString(context, "title_indomog_account");
            case Payment.PAY_ID_YANDEX_MONEY:
                return ResUtil.getString(context, "title_yandex");
            case Payment.PAY_ID_VNPT_VNP:
                return ResUtil.getString(context, "title_vnpt_vnp");
            case Payment.PAY_ID_VNPT_VMS:
                return ResUtil.getString(context, "title_vnpt_vms");
            case Payment.PAY_ID_VNPT_FPT:
                return ResUtil.getString(context, "title_vnpt_fpt");
            case Payment.PAY_ID_VNPT_VTT:
                return ResUtil.getString(context, "title_vnpt_vtt");
            case Payment.PAY_ID_VNPT_MGC:
                return ResUtil.getString(context, "title_vnpt_mgc");
            case Payment.PAY_ID_VNPT_ONC:
                return ResUtil.getString(context, "title_vnpt_onc");
            case Payment.PAY_ID_BOA:
                return ResUtil.getString(context, "title_boa");
            case Payment.PAY_ID_GLOBE:
                return ResUtil.getString(context, "title_coda");
            case Payment.PAY_ID_CODA:
                return ResUtil.getString(context, "title_coda");
            case Payment.PAY_ID_CHERRY:
                return ResUtil.getString(context, "title_cherry");
            case Payment.PAY_ID_UPAY:
                return ResUtil.getString(context, "title_12call");
            default:
                return "";
        }
    }

    /**
     * For PAY_ID_GP the answer depends only on the device, through Utils.hasGP, and never on the
     * registry. Any other id is supported exactly when fragments holds its key; an unregistered id
     * makes indexOfKey return -1 and so false.
     */
    public static boolean isSupport(Context context, int id) {
        if (id == PAY_ID_GP) {
            return Utils.hasGP(context);
        }
        return fragments.indexOfKey(id) >= 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(currency);
        dest.writeString(epMerchant);
        dest.writeString(epSecret);
        dest.writeString(gpKey);
        dest.writeString(paypalId);
        dest.writeParcelable(alternativePayment, 0);
        dest.writeParcelable(secondaryAlternativePayment, 0);
    }

    /**
     * Rebuilds a Payment by reading fields in exactly the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
        public Payment createFromParcel(Parcel in) {
            Payment payment = new Payment();
            payment.id = in.readInt();
            payment.currency = in.readString();
            payment.epMerchant = in.readString();
            payment.epSecret = in.readString();
            payment.gpKey = in.readString();
            payment.paypalId = in.readString();
            // The class loader comes from this anonymous Creator's class, which is loaded together
            // with Payment, so nested Payment objects can be found. A null written for an absent
            // alternative reads back as null.
            payment.alternativePayment = in.readParcelable(getClass().getClassLoader());
            payment.secondaryAlternativePayment = in.readParcelable(getClass().getClassLoader());
            return payment;
        }

        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

}
