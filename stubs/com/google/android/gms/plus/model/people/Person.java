/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.plus.model.people;

public class Person {
    public static final class AgeRange {
        private final Integer mMin;
        private final Integer mMax;

        public AgeRange(Integer min, Integer max) {
            mMin = min;
            mMax = max;
        }

        public boolean hasMin() {
            return mMin != null;
        }

        public int getMin() {
            return mMin;
        }

        public boolean hasMax() {
            return mMax != null;
        }

        public int getMax() {
            return mMax;
        }
    }

    private final String mId;
    private final String mName;
    private final AgeRange mAge;

    public Person(String id, String displayName, AgeRange age) {
        mId = id;
        mName = displayName;
        mAge = age;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mName;
    }

    public boolean hasAgeRange() {
        return mAge != null;
    }

    public AgeRange getAgeRange() {
        return mAge;
    }
}
