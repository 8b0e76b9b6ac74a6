/*
 * Sorts Messages by their date string read as a long, in ascending order; for example "5" comes
 * before "12", unlike plain string order. A date that doesn't parse makes the pair compare equal.
 */
package com.torvonix.tataji.chatting;

import java.text.SimpleDateFormat;
import java.util.Comparator;

public class CustomComparator implements Comparator<Messages> {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");

    @Override
    public int compare(Messages lhs, Messages rhs) {
        try {
            if (Long.valueOf(lhs.date) > Long.valueOf(rhs.date)) {
                return 1;
            } else if (Long.valueOf(lhs.date) < Long.valueOf(rhs.date)) {
                return -1;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
