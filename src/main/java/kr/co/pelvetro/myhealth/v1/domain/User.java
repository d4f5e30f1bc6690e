package kr.co.pelvetro.myhealth.v1.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * The signed-in account as UserService returns it.
 */
@Getter @Setter
public class User {

    private String name;
    private String username;

}
