package tr.gov.norverix.uekae.esya.api.pades.util;

import tr.gov.norverix.uekae.esya.api.signature.SignatureType;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampType;

class SwitchMap
{
    static final int[] signatureType = new int[SignatureType.values().length];
    static final int[] timestampType = new int[TimestampType.values().length];

    static {
        signatureType[SignatureType.ES_BES.ordinal()] = 1;
        signatureType[SignatureType.ES_EPES.ordinal()] = 2;
        signatureType[SignatureType.ES_T.ordinal()] = 3;
        signatureType[SignatureType.ES_XL.ordinal()] = 4;
        signatureType[SignatureType.ES_A.ordinal()] = 5;
        timestampType[TimestampType.SIGNATURE_TIMESTAMP.ordinal()] = 1;
        timestampType[TimestampType.ARCHIVE_TIMESTAMP.ordinal()] = 2;
    }
}
