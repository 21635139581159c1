package com.calmetra.wmc.parser.json;

/**
 * Abstract Parser
 */
public abstract class JsonAbstractParser {

    /**
     * Parses the given data
     *
     * @param data
     */
    public abstract void parse(String data) throws Exception;
}
