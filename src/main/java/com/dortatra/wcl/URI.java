package com.dortatra.wcl;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Class URI.
 */
public final class URI implements Serializable {
	/** serialVersionUID */
	private static final long serialVersionUID = -8519702598720360970L;

	/**
	 * Zero means no port, and formatComplete then leaves the port out. A port above 32767 is held
	 * as its 16 bits, so getPort gives it negative (50000 as -15536).
	 */
	private short		port = 0;
	private String    host = "";
	private String    alias = "";
	private String    scheme = "";
	private String    password = "";
	private String    username = "";
	/**
	 * Filled lazily by getUsername(true). An empty string means "not yet computed", so setters
	 * that change the username clear it.
	 */
	private String		usernameClean = "";
	private String		usernameOriginal = ""; // this holds the original username which may contain encoded characters
	private String    originalString = "";
	private HashMap<String, String> headers = new HashMap<String, String>();
	private HashMap<String, String> parameters = new HashMap<String, String>();
	private HashMap<String, String> usernameParams = new HashMap<String, String>();

	/**
	 * The Enum URIConversion.
	 */
	public enum URIConversion {
		
		/** CONV_CLEAN */
		CONV_CLEAN,
  	
		/** CONV_COMPLETE */
		CONV_COMPLETE,
  	
		/** CONV_ORIGINAL */
		CONV_ORIGINAL;
  }
  
  /**
   * The Enum ParseState.
   */
  private enum ParseState {
    
    /** PSTATE_ALIAS */
    PSTATE_ALIAS,
  	
    /** PSTATE_HEADERS */
    PSTATE_HEADERS,
  	
    /** PSTATE_HOST */
    PSTATE_HOST,
  	
    /** PSTATE_INITIAL */
    PSTATE_INITIAL,
  	
    /** PSTATE_PASS */
    PSTATE_PASS,
  	
    /** PSTATE_PORT */
    PSTATE_PORT,
  	
    /** PSTATE_SCHEME */
    PSTATE_SCHEME,
  	
    /** PSTATE_URIPARAMS */
    PSTATE_URIPARAMS,
  	
    /** PSTATE_USERNAME */
    PSTATE_USERNAME,
    
    /** PSTATE_USERNAMEPARAMS */
    PSTATE_USERNAMEPARAMS;
  }

  /**
   * Instantiates a new uRI.
   */
  private URI() {
  }

	/**
	 * Instantiates a new uRI.
	 *
	 * @param uri the uri
	 */
	public URI(URI uri) {
		// usernameClean is not copied, so the copy rebuilds it from username on its first
		// getUsername(true). The maps are copied, so later edits to one object do not reach the
		// other.
		this.alias = uri.alias;
		if (uri.headers != null) {
			this.headers = new HashMap<String, String>(uri.headers);
		}
		this.host = uri.host;
		this.originalString = uri.originalString;
		if (uri.parameters != null) {
			this.parameters = new HashMap<String, String>(uri.parameters);
		}
		this.password = uri.password;
		this.port = uri.port;
		this.scheme = uri.scheme;
		this.username = uri.username;
		this.usernameOriginal = uri.usernameOriginal;
		if (uri.usernameParams != null) {
			this.usernameParams = new HashMap<String, String>(uri.usernameParams);
		}
	}

  /**
   * Instantiates a new uRI.
   * 
   * @param uriString
   *          the uri string
   */
  public URI(final String uriString) {

    // Save original string value
    this.originalString = uriString.trim();

    // An empty or all-blank input skips parsing and leaves every field empty, so isValid() is
    // false and toString() returns "". A null input fails at trim with NullPointerException.
    if (!TextUtils.isEmpty(this.originalString)) {

      // Parse uri
      parse(this.originalString);
    }
  }

  /**
   * Checks if is valid.
   * 
   * @return true, if is valid
   */
  public boolean isValid() {
    // Only the raw username and the scheme are required. The host may be empty, and formatClean
    // then uses the default host.
    return !TextUtils.isEmpty(this.usernameOriginal) && !TextUtils.isEmpty(this.scheme);
  }

  /**
   * Clone the URI object.
   * 
   * @return the cloned URI object
   */
	@Override
	public URI clone() {
		// Uses the private constructor, so no parsing runs. As in the copy constructor, the
		// clean-username cache is rebuilt on demand.
		URI uri = new URI();
		uri.alias = this.alias;
		if (this.headers != null) {
			uri.headers = new HashMap<String, String>(this.headers);
		}
		uri.host = this.host;
		uri.originalString = this.originalString;
		if (this.parameters != null) {
			uri.parameters = new HashMap<String, String>(this.parameters);
		}
		uri.password = this.password;
		uri.port = this.port;
		uri.scheme = this.scheme;
		uri.username = this.username;
		uri.usernameOriginal = this.usernameOriginal;
		if (this.usernameParams != null) {
			uri.usernameParams = new HashMap<String, String>(this.usernameParams);
		}
		return uri;
	}
  
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		}
		else if (obj != null) {
			URI thatObj = null;
			if (obj instanceof URI) {
				thatObj = (URI) obj;
			}
			else if (obj instanceof PhoneNumber) {
				// Non-URI arguments are parsed first. A String that yields no scheme or username
				// makes equals return false.
				thatObj = new URI(((PhoneNumber) obj).toString());
			}
			else if (obj instanceof String) {
				try {
					thatObj = new URI((String) obj);
				}
				catch (IllegalArgumentException e) {
					return result;
				}
			}
			else {
				return result;
			}
			result = URIUtils.compare(this, thatObj);
		}
		return result;
	}
  
  /**
   * Equals.
   *
   * @param uriString the uri string
   * @return true, if successful
   */
	public boolean equals(String uriString) {
  	// Parsing can throw IllegalArgumentException, as in the String constructor.
  	URI uri = new URI(uriString);
    return URIUtils.compare(this, uri);
  }
  
  /**
   * Equals.
   *
   * @param phone the phone
   * @return true, if successful
   */
	public boolean equals(PhoneNumber phone) {
  	URI uri = new URI(phone.toString());
    return URIUtils.compare(this, uri);
  }
  
  /**
   * Equals.
   *
   * @param uri the uri
   * @return true, if successful
   */
	public boolean equals(URI uri) {
    return URIUtils.compare(this, uri);
  }

  /**
   * Gets the alias.
   * 
   * @return the alias
   */
  public String getAlias() {
    return this.alias;
  }

  /**
   * Gets the headers.
   * 
   * @return the headers
   */
  public HashMap<String, String> getHeaders() {
    // Returns the live map, so changes made by the caller change this URI.
    return this.headers;
  }

  /**
   * Gets the host.
   * 
   * @return the host
   */
  public String getHost() {
    return this.host;
  }

  /**
   * Gets the original string.
   * 
   * @return the originalString
   */
  public String getOriginalString() {
    return this.originalString;
  }

  /**
   * Gets the parameters.
   * 
   * @return the parameters
   */
  public HashMap<String, String> getParameters() {
    return this.parameters;
  }

  /**
   * Gets the password.
   * 
   * @return the password
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * Gets the port.
   * 
   * @return the port
   */
  public short getPort() {
    return this.port;
  }

  /**
   * Gets the scheme.
   * 
   * @return the scheme
   */
  public String getScheme() {
    return this.scheme;
  }

	/**
	 * Gets the username. The default format is Clean.
	 * 
	 * @return the username
	 */
	public String getUsername() {
		return getUsername(true);
	}

	/**
	 * Gets the username.
	 * 
	 * @param clean true = Username in clean format, false = Username
	 * @return the username
	 */
	public String getUsername(boolean clean) {
		if (clean) {
			if (this.usernameClean.isEmpty()) {
				// The result is cached. Because an empty string marks "not computed", an empty
				// clean form is recomputed on every call.
				this.usernameClean = PhoneNumberUtils.toCleanFormat(this.username);
			}
			return this.usernameClean;
		}
		else {
			return this.username;
		}
	}

	/**
	 * Gets the username parameters.
	 *
	 * @return the username parameters
	 */
	public HashMap<String, String> getUsernameParams() {
		return this.usernameParams;
	}

	@Override
	public int hashCode() {
		// Built from the clean format, so alias, password, port, URI parameters and headers never
		// affect the hash. Only username, the phone-context username parameter, scheme and host
		// do.
		return formatClean().hashCode();
	}

  /**
   * Sets the alias.
   * 
   * @param alias
   *          the new alias
   */
  public void setAlias(final String alias) {
    this.alias = alias;
  }

  /**
   * Sets the headers.
   * 
   * @param headers
   *          the headers to set
   */
  public void setHeaders(final HashMap<String, String> headers) {
    this.headers = headers;
  }

  /**
   * Sets the host.
   * 
   * @param host
   *          the new host
   */
  public void setHost(final String host) {
    this.host = host;
  }

  /**
   * Sets the original string.
   * 
   * @param originalString
   *          the originalString to set
   */
  public void setOriginalString(final String originalString) {
    this.originalString = originalString;
  }

  /**
   * Sets the parameters.
   * 
   * @param parameters
   *          the parameters to set
   */
  public void setParameters(final HashMap<String, String> parameters) {
    this.parameters = parameters;
  }

  /**
   * Sets the password.
   * 
   * @param password
   *          the password to set
   */
  public void setPassword(final String password) {
    this.password = password;
  }

  /**
   * Sets the port.
   * 
   * @param port
   *          the new port
   */
  public void setPort(final short port) {
    this.port = port;
  }

  /**
   * Sets the scheme.
   * 
   * @param scheme
   *          The scheme to set
   */
  public void setScheme(final String scheme) {
    this.scheme = scheme;
  }

	/**
	 * Sets the username. 
	 * 
	 * @param username the new username
	 */
	public void setUsername(final String username) {
		// Keeps the escaped form for formatComplete and isValid, and the unescaped form for
		// formatClean and getUsername. A null argument fails inside uriUnescape.
		this.usernameOriginal = username;
		this.username = uriUnescape(username);
		// Clears the cache so the next getUsername(true) recomputes it.
		this.usernameClean = "";
	}

	/**
	 * Sets the username parameters.
	 * 
	 * @param params username parameters
	 */
	public void setUsernameParams(final HashMap<String, String> params) {
		this.usernameParams = params;
		this.usernameClean = "";
	}

  /**
   * URI string representation.
   * 
   * @return the string (default complete format)
   */
  @Override
  public String toString() {
    return isValid() ? formatComplete() : "";
  }

  /**
   * Parses the.
   * 
   * @param uriString
   *          the uri string
   */
  protected void parse(final String uriString) {

    // Check for phone field
    if (PhoneNumberUtils.isValidNumber(this.originalString)) {

      // Detect international format and adhere accordingly
      if (URIUtils.isEnforceTelURIInternational()) {
        // The scheme is not set on this path. Unless URIUtils.validateURI sets one, the check
        // below throws.
        setUsername(PhoneNumberUtils.toInternationalFormat(this.originalString));
      }
      else {
        setUsername(PhoneNumberUtils.normalizeNumber(this.originalString));
      }

      // Validate uri
      URIUtils.validateURI(this);

      if (TextUtils.isEmpty(this.usernameOriginal) || TextUtils.isEmpty(this.scheme)) {
        throw new IllegalArgumentException();
      }
    }

    // We have a standard URI
    else {

      // Init state
      ParseState state = ParseState.PSTATE_INITIAL;
      // Single-pass state machine. Each state collects characters into b until a delimiter, stores
      // that component and moves on. Example: "\"Bob\" <sip:alice;p=1@host:5060;tr=x?h=v>" gives
      // alias "Bob", scheme "sip", username "alice", username param p=1, host "host", port 5060,
      // parameter tr=x and header h=v.
      StringBuilder b = new StringBuilder();
      // Pending key and value for the parameter and header states. Both are cleared after every
      // put, so a key with no '=' is stored with a null value.
      String tmpName = null;
      String tmpValue = null;

      // Init iterator
      StringCharacterIterator iterator = new StringCharacterIterator(this.originalString);

      // Interate through uri string
      while (iterator.getIndex() != iterator.getEndIndex()) {

        switch (state) {
        case PSTATE_INITIAL:
          switch (iterator.current()) {
          case '"':
            state = ParseState.PSTATE_ALIAS;
            break;

          case '<':
            // Unquoted display name: everything before '<' becomes the alias, e.g. "Bob <sip:...>"
            // gives "Bob".
            this.alias = b.toString().trim();
            b = new StringBuilder();

            state = ParseState.PSTATE_SCHEME;
            break;

          // Handles a bare URI with no angle brackets, such as "sip:alice@host".
          case ':':
            this.scheme = b.toString();
            b = new StringBuilder();

            state = ParseState.PSTATE_USERNAME;
          break;

          default:
            b.append(iterator.current());
            break;
          }
          break;

        case PSTATE_ALIAS:
          switch (iterator.current()) {
          case '"':
            this.alias = b.toString().trim();
            b = new StringBuilder();

            state = ParseState.PSTATE_SCHEME;
            // Skips the space and any text up to '<'. The iterator.next() at the end of the loop
            // then steps past '<'. If there is no '<', the state stays PSTATE_SCHEME with an empty
            // scheme, and parsing ends in IllegalArgumentException.
            while (iterator.current() != '<' && iterator.getIndex() != iterator.getEndIndex())
            	iterator.next();
            break;

          default:
            b.append(iterator.current());
            break;
          }
          break;

        case PSTATE_SCHEME:
          switch (iterator.current()) {
          case ':':
            this.scheme = b.toString();
            b = new StringBuilder();

            state = ParseState.PSTATE_USERNAME;
            break;

          default:
            b.append(iterator.current());
            break;
          }
          break;

        case PSTATE_USERNAME:
          switch (iterator.current()) {
          // The closing '>' is dropped in every later state rather than ending the component. The
          // switch after the loop stores whatever is still pending.
          case '>':
            break;

          case '@':
            this.username = b.toString();
            b = new StringBuilder();

            state = ParseState.PSTATE_HOST;
            break;
            
          case ';':
      			this.username = b.toString();
      			b = new StringBuilder();

      			state = ParseState.PSTATE_USERNAMEPARAMS;
            break;

          // A ':' after the username starts a password.
          case ':':
            this.username = b.toString();
            b = new StringBuilder();

            state = ParseState.PSTATE_PASS;
            break;

          default:
            b.append(iterator.current());
            break;
          }
          break;
          
        case PSTATE_USERNAMEPARAMS:
          if (usernameParams == null) {
          	usernameParams = new HashMap<String, String>();
          }
          switch (iterator.current()) {
          case '>':
            break;

          case '@':
          	// If no '=' was seen, the buffer is the key and the value stays null.
          	if (TextUtils.isEmpty(tmpName)) {
          		tmpName = b.toString();
        		}
	      		else {
	      			tmpValue = b.toString(); 
	      		}
	        	b = new StringBuilder();
	        	usernameParams.put(tmpName, tmpValue);
	        	tmpName = null;
	        	tmpValue = null;

	        	state = ParseState.PSTATE_HOST;
            break;

          case '=':
          	tmpName = b.toString();
          	b = new StringBuilder();
            break;

          case '?':
          	if (TextUtils.isEmpty(tmpName)) {
          		tmpName = b.toString();
        		}
	      		else {
	      			tmpValue = b.toString(); 
	      		}
	        	b = new StringBuilder();
	        	usernameParams.put(tmpName, tmpValue);
	        	tmpName = null;
	        	tmpValue = null;
	        	
	        	state = ParseState.PSTATE_HEADERS;
            break;

          case ':':
        		if (TextUtils.isEmpty(tmpName)) {
	        		tmpName = b.toString();
	      		}
	      		else {
	      			tmpValue = b.toString(); 
	      		}
	        	b = new StringBuilder();
	        	usernameParams.put(tmpName, tmpValue);
	        	tmpName = null;
	        	tmpValue = null;
	        	
	        	state = ParseState.PSTATE_PASS;
            break;

          case ';':
        		if (TextUtils.isEmpty(tmpName)) {
	        		tmpName = b.toString();
	      		}
	      		else {
	      			tmpValue = b.toString(); 
	      		}
	        	b = new StringBuilder();
	        	usernameParams.put(tmpName, tmpValue);
	        	tmpName = null;
	        	tmpValue = null;
            break;

          default:
            b.append(iterator.current());
            break;
          }
          break;
          
        case PSTATE_PASS:
          switch (iterator.current()) {
          case '>':
            break;

          case '@':
            this.password = b.toString();
            b = new StringBuilder();

            state = ParseState.PSTATE_HOST;
            break;
            
          case ';':
      			this.password = b.toString();
      			b = new StringBuilder();

            state = ParseState.PSTATE_URIPARAMS;

            break;
            
          case '?':
      			this.password = b.toString();
      			b = new StringBuilder();

            state = ParseState.PSTATE_HEADERS;

            break;

          default:
            b.append(iterator.current());
            break;
          }
          break;

        case PSTATE_HOST:
          switch (iterator.current()) {
          case '>':
            break;

          case ':':
            this.host = b.toString();
            b = new StringBuilder();

            state = ParseState.PSTATE_PORT;
            break;

          case ';':
            this.host = b.toString();
            b = new StringBuilder();

            state = ParseState.PSTATE_URIPARAMS;
            break;

          case '?':
            this.host = b.toString();
            b = new StringBuilder();

            state = ParseState.PSTATE_HEADERS;
            break;

          default:
            b.append(iterator.current());
            break;
          }
          break;

        case PSTATE_PORT:
          switch (iterator.current()) {
          case '>':
            break;

          case ';':
            // parsePort throws NumberFormatException for an empty port, for non-digits, or for
            // values above 65535.
            this.port = parsePort(b.toString());
            b = new StringBuilder();

            state = ParseState.PSTATE_URIPARAMS;
            break;

          case '?':
            this.port = parsePort(b.toString());
            b = new StringBuilder();

            state = ParseState.PSTATE_HEADERS;
            break;

          default:
            b.append(iterator.current());
            break;
          }
          break;

        case PSTATE_URIPARAMS:
        	if (parameters == null) {
						parameters = new HashMap<String, String>();
					}
          switch (iterator.current()) {
          case '>':
            break;

          case ';':
        		if (TextUtils.isEmpty(tmpName)) {
	        		tmpName = b.toString();
	      		}
	      		else {
	      			tmpValue = b.toString(); 
	      		}
	        	b = new StringBuilder();
	        	parameters.put(tmpName, tmpValue);
	        	tmpName = null;
	        	tmpValue = null;
            break;

          case '=':
          	tmpName = b.toString();
          	b = new StringBuilder();
            break;

          case '?':
          	if (TextUtils.isEmpty(tmpName)) {
          		tmpName = b.toString();
        		}
	      		else {
	      			tmpValue = b.toString(); 
	      		}
	        	b = new StringBuilder();
	        	parameters.put(tmpName, tmpValue);
	        	tmpName = null;
	        	tmpValue = null;
	        	
	        	state = ParseState.PSTATE_HEADERS;
            break;

          default:
            b.append(iterator.current());
            break;
          }
          break;

        case PSTATE_HEADERS:
        	if (headers == null) {
						headers = new HashMap<String, String>();
					}
          switch (iterator.current()) {
          case '>':
            break;

          case '&':
          case ';':
        		if (TextUtils.isEmpty(tmpName)) {
	        		tmpName = b.toString();
	      		}
	      		else {
	      			tmpValue = b.toString(); 
	      		}
	        	b = new StringBuilder();
	        	headers.put(tmpName, tmpValue);
	        	tmpName = null;
	        	tmpValue = null;
            break;

          case '=':
          	tmpName = b.toString();
          	b = new StringBuilder();
            break;

          default:
            b.append(iterator.current());
            break;
          }
          break;
        }

        // Every state consumes exactly one character per pass. Only the alias skip above advances
        // further.
        iterator.next();
      }

      // Assign any dangling URI components
      switch (state) {
      // An unclosed quote leaves the scheme empty, so the check below throws.
      case PSTATE_ALIAS:
        break;

      case PSTATE_HEADERS:
      	if (TextUtils.isEmpty(tmpName)) {
      		tmpName = b.toString();
    		}
      	else {
      		tmpValue = b.toString(); 
      	}
    		headers.put(tmpName, tmpValue);
        break;
        
      case PSTATE_HOST:
        this.host = b.toString();
        break;

      case PSTATE_PASS:
        this.password = b.toString();
        break;

      case PSTATE_PORT:
        this.port = parsePort(b.toString());
        break;

      case PSTATE_URIPARAMS:
        if (TextUtils.isEmpty(tmpName)) {
        	tmpName = b.toString();
        }
      	else {
      		tmpValue = b.toString(); 
      	}
      	parameters.put(tmpName, tmpValue);
      	break;
      	
      case PSTATE_USERNAME:
        this.username = b.toString();
        break;
        
      case PSTATE_USERNAMEPARAMS:
        if (TextUtils.isEmpty(tmpName)) {
        	tmpName = b.toString();
        }
      	else {
      		tmpValue = b.toString(); 
      	}
      	usernameParams.put(tmpName, tmpValue);
        break;
        
      default:
      	break;
      }
      
      // Assign default username
      setUsername(this.username);

      // Same rule as isValid(): a parse that yields no scheme or no username is rejected.
      if ((TextUtils.isEmpty(this.usernameOriginal) || TextUtils.isEmpty(this.scheme))) {
        throw new IllegalArgumentException();
      }
    }
  }
  
  
  /* --------------------------------------------------------------------------
   * Additional Public Methods
   * -------------------------------------------------------------------------- */

  /**
   * Gets a URI string representation based on the selected conversion format.
   * 
   * @param conv (CONV_ORIGINAL, CONV_CLEAN, CONV_COMPLETE)
   * @return The URI string in the specified format.
   */
  public String toString(URIConversion conv) {
  	String uriString;
  	switch(conv) {
  	case CONV_ORIGINAL:
  		// Returns the trimmed input as given. Setters do not update it.
  		uriString = this.originalString;
  		break;
  		
  	case CONV_CLEAN:
  		uriString = formatClean();
  		break;
  		
  	// Unlike toString(), this formats even when isValid() is false.
  	case CONV_COMPLETE:
  	default:
  		uriString = formatComplete();
  		break;
  	}
  	return uriString;
  }
  
  
  /* --------------------------------------------------------------------------
   * Private Methods
   * -------------------------------------------------------------------------- */
  
  /**
   * Formats this URI object into the Clean format. A Clean URI is the used for comparisons.
   * 
   * @return The URI in the Clean format.
   */
  private final String formatClean() {
  	StringBuilder b = new StringBuilder();
  	String phoneContext = null;

  	// A phone-context that is a valid number qualifies the username for comparison. Any other
  	// phone-context takes the place of the host below.
  	if (usernameParams != null && usernameParams.containsKey("phone-context")) {
  		phoneContext = usernameParams.get("phone-context");
  	}
  	if (PhoneNumberUtils.isValidNumber(phoneContext)) {
  		b.append(PhoneNumberUtils.toComparisonFormat(username, phoneContext));
  	} else {
  		b.append(PhoneNumberUtils.toComparisonFormat(username));
  	}
  	// Phone numbers and sms/mms URIs compare on the username alone, without a host.
  	if (PhoneNumberUtils.isValidNumber(this.username) || "sms".equals(this.scheme) || "mms".equals(this.scheme)) {
    	return b.toString();
    }

    b.append("@");

    if (phoneContext != null && !PhoneNumberUtils.isValidNumber(phoneContext)) {
    	// Use phone context as server address
    	b.append(phoneContext);
    } else if (TextUtils.isEmpty(this.host)) {
  	  // An empty host is replaced by URIUtils.getDefaultHost(), so a URI without a host formats as
  	  // if it had the default host.
  	  b.append(URIUtils.getDefaultHost());
  	} else {
  		b.append(this.host);
  	}

  	return b.toString();
  }
  
  
  /**
   * Formats this URI object into the Complete format.
   * A Complete URI includes the alias, URI scheme, username, password, server address and server port, URI parameters and URI headers.
   * 
   * @return The URI in the Complete format.
   */
  private final String formatComplete() {
  	StringBuilder b = new StringBuilder();
  	
  	if (!TextUtils.isEmpty(this.alias)) {
  		b.append("\"");		// opening quote for alias
  		b.append(this.alias);
  		b.append("\" ");	// closing quote for alias
  	}
  	b.append("<");
  	
  	// Scheme
  	b.append(this.scheme);
  	b.append(":");
  	
  	// Username
  	b.append(this.usernameOriginal);
  	// HashMap iteration order decides the parameter order, so it can differ from the parsed input.
  	// Null or empty values are written as the bare key.
  	if (this.usernameParams != null && !this.usernameParams.isEmpty()) {
  		for (String key : this.usernameParams.keySet()) {
  			b.append(";");
  			b.append(key);
  			String value = this.usernameParams.get(key);
  			if (!TextUtils.isEmpty(value)) {
  				b.append("=");
  				b.append(value);
  			}
  		}
  	}
  	  	
  	// Password
  	if (!TextUtils.isEmpty(this.password)) {
  		b.append(":");
    	b.append(this.password);
  	}

  	// Host
  	if (!TextUtils.isEmpty(this.host)) {
  		// The port is written only when the host is non-empty and the port is non-zero.
  		b.append("@");
    	b.append(this.host);
    	
    	// Port
  		if (this.port != 0) {
  			b.append(":");
  			b.append(this.port & 0xFFFF);
  		}
  	}
  	
  	// URI parameters
  	if (this.parameters != null && !this.parameters.isEmpty()) {
  		for (String key : this.parameters.keySet()) {
  			b.append(";");
  			b.append(key);
  			String value = this.parameters.get(key);
  			if (!TextUtils.isEmpty(value)) {
  				b.append("=");
  				b.append(value);
  			}
  		}
  	}

  	// URI headers
  	if (this.headers != null && !this.headers.isEmpty()) {
  		// Headers are joined by '&'. For example,
  		// {a=1, b=null} gives "?a=1&b", in HashMap order.
  		b.append("?");
  		Iterator<String> iterator = this.headers.keySet().iterator();

  		// The body runs at least once, which needs the non-empty check above.
  		for (;;) {
  			String key = iterator.next();
  			b.append(key);
  			String value = this.headers.get(key);
  			if (!TextUtils.isEmpty(value)) {
  				b.append("=");
  				b.append(value);
  			}
  			if (!iterator.hasNext()) {
  				break;
  			}
  			b.append("&");
  		}
  	}
  	
  	b.append(">");
  	return b.toString();
  }
  
  
  /**
   * Parses a port of 0 to 65535 into the 16 bits of the port field.
   * 
   * @param port The port text.
   * @return The port, negative above 32767.
   */
  private static short parsePort(String port) {
  	int value = Integer.parseInt(port);
  	if (value < Short.MIN_VALUE || value > 0xFFFF) {
  		throw new NumberFormatException("Value out of range. Value:\"" + port + "\" Radix:10");
  	}
  	return (short) value;
  }
  
  
  /**
   * Converts a Hex code into an integer value between 0 and 15.
   * 
   * @param c The char to convert into an integer value.
   * @return The integer value of the hex code between 0 and 15.
   */
  private static char hexToInt(char c) {
  	// Letters 'a'-'z' and 'A'-'Z' map to 10-35, so only 0-9, a-f and A-F stay within 0-15. Any
  	// other character gives 0.
  	if (c >= '0' && c <= '9') {
  		return (char) (c - '0');
  	} else if (c >= 'a' && c <= 'z') {
  		return (char) (c - 'a' + 10);
  	} else if (c >= 'A' && c <= 'Z') {
  		return (char) (c - 'A' + 10);
  	}
  	return 0;
  }
  
  
  /**
   * Converts an escaped string to an unescaped string.
   * 
   * @param s The escaped string.
   * @return The unescaped string.
   */
  private static String uriUnescape(String s) {
  	StringBuilder b = new StringBuilder();
  	// new StringCharacterIterator(null) throws NullPointerException.
  	StringCharacterIterator iterator = new StringCharacterIterator(s);
  	
  	while (iterator.current() != StringCharacterIterator.DONE) {
  		char c = iterator.current();
  		
  		// Decodes a run of escapes as UTF-8 bytes: "%41" gives (4 << 4) + 1 = 65, which is 'A'. A
  		// truncated "%4" at the end reads DONE as 0 and gives 0x40, which is '@'. Multi-byte
  		// sequences become one char.
  		if (c == '%') {
  			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  			do {
  				char c1 = hexToInt(iterator.next());
  				char c2 = hexToInt(iterator.next());
  				bytes.write((c1 << 4) + c2);
  			} while (iterator.next() == '%');
  			iterator.previous();
  			b.append(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
  			
  		} else {
  			b.append(c);
  		}
  		
  		iterator.next();
  	}
  	
  	return b.toString();
  }
}
