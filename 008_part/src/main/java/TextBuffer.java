class TextBuffer{
    byte type;
    StringBuffer buffer;
    int intValue;
    boolean boolValue;
    
    public TextBuffer(){
        buffer = new StringBuffer();
        // Every new buffer starts empty and at type 1; intValue stays 0 and boolValue stays false.
        type = 1;
    }

}
