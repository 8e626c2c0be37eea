// Stand-in for the signature API: signature levels.
package tr.gov.norverix.uekae.esya.api.signature;

public enum SignatureType
{
    ES_BES, ES_EPES, ES_T, ES_XL, ES_A
}
