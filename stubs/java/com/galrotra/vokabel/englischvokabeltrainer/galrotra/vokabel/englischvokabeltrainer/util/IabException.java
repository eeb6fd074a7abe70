// Stand-in for the in-app billing helper's exception.
package com.galrotra.vokabel.englischvokabeltrainer.galrotra.vokabel.englischvokabeltrainer.util;

public class IabException extends Exception {
}
