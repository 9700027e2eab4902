/*
 * Plain holder for the signed-in account's uid, username, email, password and head image URL,
 * filled in by AccountAuth after a successful login.
 */
package zenvafen.doing.model;

public class User {

    /**
     * -1 marks a User that was never given a uid, such as the one AccountAuth installs when a
     * login reply can't be parsed.
     */
    public int uid = -1;

    public String username;

    public String email;

    public String password;

    public String headImageUrl;

    public int getUid() {

        return uid;
    }

    public void setUid(int uid) {

        this.uid = uid;
    }

    public void setUsername(String username) {

        this.username = username;
    }

    public String getUsername() {

        return username;
    }

    public void setEmail(String email) {

        this.email = email;
    }

    public String getEmail() {

        return email;
    }

    public void setPassword(String password) {

        this.password = password;
    }

    public String getPassword() {

        return password;
    }

    public void setHeadImageUrl(String headImageUrl) {

        this.headImageUrl = headImageUrl;
    }

    public String getHeadImageUrl() {

        return headImageUrl;
    }
}
