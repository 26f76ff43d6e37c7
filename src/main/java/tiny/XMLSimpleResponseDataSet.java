package tiny;

/**
 * A response return by some server (that is not much detailed)
 */
public class XMLSimpleResponseDataSet extends SimpleResponse {
}
