/*
 * Pairs the abstract JSON parse step with a getter that returns the DigestPasswordModel held in
 * result.
 */
package com.calmetra.wmc.parser.json;

import com.calmetra.wmc.models.DigestPasswordModel;

public class LoginParser extends JsonAbstractParser {
	
	private DigestPasswordModel result;

	@Override
	public void parse(String data) throws Exception {
	}
	
	public DigestPasswordModel getResult(){
		return this.result;
	}

}
