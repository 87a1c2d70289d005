/*
 * Holds a person's name parts, which can optionally be split from one string of
 * whitespace-separated words.
 */
package ebook;

public class Person {
    public Person() {}

    /**
     * The input is trimmed before splitting. With three or more words, the first and last words
     * become the first and last names, and the inner words are joined without a separator, so "A B
     * C D" gives a middle name of "BC". A single word, including an empty string, sets only the
     * last name.
     */
    public Person(String who) {
        who = who.trim();
        String[] names = who.split("[\\s]+");
        int length = names.length;

        if (length > 2)
        {
            this.firstName = names[0];
            this.lastName = names[length - 1];

            this.middleName = "";
            for (int i = 1; i < length - 1; ++i)
                this.middleName += names[i];
        }
        else if (length == 2)
        {
            this.firstName = names[0];
            this.lastName = names[length - 1];
        }
        else if (length == 1)
            this.lastName = names[0];
    }

    public String nickName = null;
    public String middleName = null;
    public String firstName = null;
    public String lastName = null;
}
