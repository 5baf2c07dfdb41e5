/*
 * Holds result as a plain List of Answer items, each with its own OPTIONS list of Option entries,
 * rather than a wrapper with ROWS and DATA.
 */
package com.bravavan.sweetpraise.response;

import java.util.List;

public class AnswerResponse {

    public List<Answer> result;

    public class Answer {
        public String NOVICE_PROBLEM_ID;
        public String CONTENT;
        public String SORTCODE;
        public List<Option> OPTIONS;
    }

    public class Option {
        public String PROBLEM_OPTIONS_ID;
        public String CONTENT;
        public String SORTCODE;
        public String ISRIGHT;
    }
}
